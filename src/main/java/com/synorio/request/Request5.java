/*
 * Extends the four-argument request with a fifth typed argument and publishes the request to its
 * subscribers on background executors. Argument and parameter-type arrays are built five wide, and
 * each class level writes only its own index, after calling up to its parent. publish queues a
 * task on the publish executor, which iterates the subscriptions the registry returns for this
 * request and queues a separate subscriber task for each. A shared pending-execution counter is
 * raised before every task is queued and lowered when that task finishes, so it stays above zero
 * while any dispatch is outstanding.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.subscription.Subscription5;
import com.synorio.subscriber.Subscriber5;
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
public abstract class Request5<R, T1, T2, T3, T4, T5> extends Request4<R, T1, T2, T3, T4> {

	private final Logger log = LoggerFactory.getLogger(Request5.class);
	private final T5 arg5;
	/**
	 * Cache for getParamType5; stays null until the first call computes it.
	 */
	private Type paramType5;

	protected Request5(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5) {
		super(arg1, arg2, arg3, arg4);
		this.arg5 = arg5;
	}

	public final T5 getArg5() {
		return arg5;
	}

	public final Type getParamType5() {
		if (paramType5 == null) {
			// Type variable index 5 of Request5 is T5, counting R as index 0; gentyref resolves it
			// from the concrete subclass's declaration.
			paramType5 = GenericTypeReflector.getTypeParameter(getClass(), Request5.class.getTypeParameters()[5]);
			// Without a resolvable variable the type comes from the value, e.g. Integer.class for
			// 7, or Object.class when the fifth argument is null.
			if (paramType5 == null) {
				if (arg5 != null) {
					paramType5 = arg5.getClass();
				} else {
					paramType5 = Object.class;
				}
			}
		}
		return paramType5;
	}

	@Override
	public Type[] getParamTypes() {
		// Five slots; indices 0 to 3 are written by the superclass chain before index 4 is set
		// here.
		Type[] types = new Type[5];
		getParamTypes(types);
		return types;
	}

	@Override
	protected void getParamTypes(Type[] types) {
		super.getParamTypes(types);
		types[4] = getParamType5();
	}

	@Override
	public Object[] getArgs() {
		Object[] args = new Object[5];
		getArgs(args);
		return args;
	}

	@Override
	protected void getArgs(Object[] args) {
		super.getArgs(args);
		args[4] = getArg5();
	}

	/**
	 * Overridden only so the returned type stays Request5 in fluent chains; the logic lives in
	 * Request0.Helper.
	 */
	@Override
	public Request5<R, T1, T2, T3, T4, T5> setDispatchContext(DispatchContext dispatchContext) {
		Request0.Helper.setDispatchContext(this, dispatchContext);
		return this;
	}

	@Override
	public Request5<R, T1, T2, T3, T4, T5> addResponseListener(ResponseListener<R> listener) {
		Request0.Helper.addResponseListener(this, listener);
		return this;
	}

	@Override
	public Request5<R, T1, T2, T3, T4, T5> await() {
		Request0.Helper.await(this);
		return this;
	}

	@Override
	public Request5<R, T1, T2, T3, T4, T5> await(long timeout, TimeUnit unit) throws TimeoutException {
		Request0.Helper.await(this, timeout, unit);
		return this;
	}

	@Override
	public Request5<R, T1, T2, T3, T4, T5> publish(String topicName) {
		return publish(Topics.topic(topicName));
	}

	@Override
	public Request5<R, T1, T2, T3, T4, T5> publish(Topic topic) {
		this.topic = Ensure.notNull(topic, "Topic");
		final DispatchContext ctx = Ensure.notNull(getDispatchContext(), "Dispatch Context");
		// Refuses a second publish: either the published flag is set or the pending count has
		// already dropped to zero.
		if (getPendingExecutions() == 0 || published) {
			throw new IllegalStateException("Event has already bean published: " + this);
		}
		try {
			log.debug("Publishing {}", this);
			// every queued task holds a pending execution until it has finished
			incPendingExecutions();
			// Runs asynchronously, so the caller gets this request back before any subscriber has
			// seen it.
			ctx.getPublishExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						@SuppressWarnings("unchecked")
						Iterator<Subscription5<R, T1, T2, T3, T4, T5>> it = ctx.getSubscriptionRegistry().getSubscriptions(Request5.this);
						// An abort stops further subscriptions from being queued but does not
						// cancel tasks already queued.
						while (it.hasNext() && !isAborted()) {
							final Subscription5<R, T1, T2, T3, T4, T5> subscription = it.next();
							// Raised before queueing and before the publish task's own decrement,
							// so the count cannot hit zero while subscriptions are still being
							// queued; starting from one with three subscriptions, it climbs by
							// four and falls by five, reaching zero only after the last subscriber
							// task.
							incPendingExecutions();
							ctx.getSubscriberExecutor().execute(new Runnable() {
								@Override
								public void run() {
									try {
										Subscriber5<R, T1, T2, T3, T4, T5> subscriber = subscription.getSubscriber();
										log.debug("Dispatching {}\nTo: {}", Request5.this, subscriber);
										subscriber.onEvent(Request5.this);
									} catch (Exception e) {
										// Failures in onEvent are reported to the context's error
										// handler rather than thrown into the subscriber executor.
										ctx.getErrorHandler().onError(e, Request5.this);
									} finally {
										// Releases this subscriber task's count even when onEvent
										// throws.
										decPendingExecutions();
									}
								}
							});
						}
					} finally {
						// Releases the publish task's count after the loop ends, also if iteration
						// fails.
						decPendingExecutions();
					}
				}
			});
			published = true;
		} finally {
			// Drops one count, balancing the nonzero count required by the check before
			// publishing.
			decPendingExecutions();
		}
		return this;
	}

}
