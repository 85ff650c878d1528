/*
 * Adds a fourth typed argument to the three-argument request and publishes the request
 * asynchronously to its matching subscribers. getArgs and getParamTypes allocate an array sized
 * for four, and let each superclass level fill its own slots before this level writes index 3.
 * publish hands one task to the dispatch context's publish executor. That task walks the
 * registry's subscriptions for this request and queues one subscriber task per subscription, and a
 * pending-execution counter is raised and lowered around every task.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.subscription.Subscription4;
import com.synorio.subscriber.Subscriber4;
import com.synorio.topic.Topic;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class Request4<R, T1, T2, T3, T4> extends Request3<R, T1, T2, T3> {

	private final Logger log = LoggerFactory.getLogger(Request4.class);
	private final T4 arg4;
	/**
	 * Resolved lazily by getParamType4 and cached; null means not computed yet.
	 */
	private Type paramType4;

	protected Request4(T1 arg1, T2 arg2, T3 arg3, T4 arg4) {
		super(arg1, arg2, arg3);
		this.arg4 = arg4;
	}

	public final T4 getArg4() {
		return arg4;
	}

	public final Type getParamType4() {
		if (paramType4 == null) {
			// Index 4 of Request4's type variables is T4, since R sits at index 0; it is resolved
			// against the concrete runtime subclass.
			paramType4 = GenericTypeReflector.getTypeParameter(getClass(), Request4.class.getTypeParameters()[4]);
			// When the variable cannot be resolved, the argument's runtime class is used, e.g.
			// String.class for "abc", or Object.class when the argument is null.
			if (paramType4 == null) {
				if (arg4 != null) {
					paramType4 = arg4.getClass();
				} else {
					paramType4 = Object.class;
				}
			}
		}
		return paramType4;
	}

	@Override
	public Type[] getParamTypes() {
		// Four slots; the protected overload chains up so the superclasses fill indices 0 to 2
		// first.
		Type[] types = new Type[4];
		getParamTypes(types);
		return types;
	}

	@Override
	protected void getParamTypes(Type[] types) {
		super.getParamTypes(types);
		types[3] = getParamType4();
	}

	@Override
	public Object[] getArgs() {
		Object[] args = new Object[4];
		getArgs(args);
		return args;
	}

	@Override
	protected void getArgs(Object[] args) {
		super.getArgs(args);
		args[3] = getArg4();
	}

	/**
	 * Overridden only to narrow the return type to Request4 so fluent chains keep all four type
	 * arguments; the work is in Request0.Helper.
	 */
	@Override
	public Request4<R, T1, T2, T3, T4> setDispatchContext(DispatchContext dispatchContext) {
		Request0.Helper.setDispatchContext(this, dispatchContext);
		return this;
	}

	@Override
	public Request4<R, T1, T2, T3, T4> addResponseListener(ResponseListener<R> listener) {
		Request0.Helper.addResponseListener(this, listener);
		return this;
	}

	@Override
	public Request4<R, T1, T2, T3, T4> await() {
		Request0.Helper.await(this);
		return this;
	}

	@Override
	public Request4<R, T1, T2, T3, T4> await(long timeout, TimeUnit unit) throws TimeoutException {
		Request0.Helper.await(this, timeout, unit);
		return this;
	}

	@Override
	public Request4<R, T1, T2, T3, T4> publish(String topicName) {
		return publish(Topics.topic(topicName));
	}

	@Override
	public Request4<R, T1, T2, T3, T4> publish(Topic topic) {
		this.topic = Ensure.notNull(topic, "Topic");
		final DispatchContext ctx = Ensure.notNull(getDispatchContext(), "Dispatch Context");
		// A zero pending count or the published flag makes this call fail, so a request is
		// published at most once.
		if (getPendingExecutions() == 0 || published) {
			throw new IllegalStateException("Event has already bean published: " + this);
		}
		try {
			log.debug("Publishing {}", this);
			// every queued task holds a pending execution until it has finished
			incPendingExecutions();
			// Subscribers run on separate executors, so publish returns without waiting for them.
			ctx.getPublishExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						@SuppressWarnings("unchecked")
						Iterator<Subscription4<R, T1, T2, T3, T4>> it = ctx.getSubscriptionRegistry().getSubscriptions(Request4.this);
						// Once aborted, no further subscriber tasks are queued; tasks already
						// queued still run.
						while (it.hasNext() && !isAborted()) {
							final Subscription4<R, T1, T2, T3, T4> subscription = it.next();
							// Starting from a count of one with two subscriptions, three counts
							// are added (the publish task and two subscriber tasks) and four are
							// removed (two finally blocks outside the subscriber tasks plus one
							// per subscriber task), ending at zero after everything has run.
							incPendingExecutions();
							ctx.getSubscriberExecutor().execute(new Runnable() {
								@Override
								public void run() {
									try {
										Subscriber4<R, T1, T2, T3, T4> subscriber = subscription.getSubscriber();
										log.debug("Dispatching {}\nTo: {}", Request4.this, subscriber);
										subscriber.onEvent(Request4.this);
									} catch (Exception e) {
										// A subscriber's exception goes to the context's error
										// handler instead of escaping to the executor.
										ctx.getErrorHandler().onError(e, Request4.this);
									} finally {
										decPendingExecutions();
									}
								}
							});
						}
					} finally {
						// Releases the publish task's own count, whether the loop finishes or the
						// registry lookup throws.
						decPendingExecutions();
					}
				}
			});
			published = true;
		} finally {
			// Releases one count, matching the nonzero count the check above required before
			// publishing.
			decPendingExecutions();
		}
		return this;
	}

}
