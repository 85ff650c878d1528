/*
 * Extends the five-argument request with a sixth typed argument and delivers the request to its
 * subscribers through executors supplied by the dispatch context. getArgs and getParamTypes create
 * six-element arrays and pass them up the class chain, so each level fills only its own index,
 * with this one writing index 5. publish queues one task on the publish executor, which iterates
 * the registry's subscriptions and queues a subscriber task for each one until the request is
 * aborted. Every queued task raises the shared pending-execution count before it is queued and
 * lowers it when it finishes.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.subscription.Subscription6;
import com.synorio.subscriber.Subscriber6;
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
public abstract class Request6<R, T1, T2, T3, T4, T5, T6> extends Request5<R, T1, T2, T3, T4, T5> {

	private final Logger log = LoggerFactory.getLogger(Request6.class);
	private final T6 arg6;
	/**
	 * Computed on first use by getParamType6 and kept afterwards; null means not yet resolved.
	 */
	private Type paramType6;

	protected Request6(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6) {
		super(arg1, arg2, arg3, arg4, arg5);
		this.arg6 = arg6;
	}

	public final T6 getArg6() {
		return arg6;
	}

	public final Type getParamType6() {
		if (paramType6 == null) {
			// Request6's type variable at index 6 is T6, because R is index 0; it is resolved
			// against the runtime class of this object.
			paramType6 = GenericTypeReflector.getTypeParameter(getClass(), Request6.class.getTypeParameters()[6]);
			// If the variable stays unresolved, the sixth argument's runtime class is used, e.g.
			// Long.class for 5L, and Object.class if that argument is null.
			if (paramType6 == null) {
				if (arg6 != null) {
					paramType6 = arg6.getClass();
				} else {
					paramType6 = Object.class;
				}
			}
		}
		return paramType6;
	}

	@Override
	public Type[] getParamTypes() {
		// Six slots; the superclasses fill indices 0 to 4 through the protected overload before
		// index 5 is written.
		Type[] types = new Type[6];
		getParamTypes(types);
		return types;
	}

	@Override
	protected void getParamTypes(Type[] types) {
		super.getParamTypes(types);
		types[5] = getParamType6();
	}

	@Override
	public Object[] getArgs() {
		Object[] args = new Object[6];
		getArgs(args);
		return args;
	}

	@Override
	protected void getArgs(Object[] args) {
		super.getArgs(args);
		args[5] = getArg6();
	}

	/**
	 * Overridden only to return Request6, so chained calls keep all six type arguments;
	 * Request0.Helper does the work.
	 */
	@Override
	public Request6<R, T1, T2, T3, T4, T5, T6> setDispatchContext(DispatchContext dispatchContext) {
		Request0.Helper.setDispatchContext(this, dispatchContext);
		return this;
	}

	@Override
	public Request6<R, T1, T2, T3, T4, T5, T6> addResponseListener(ResponseListener<R> listener) {
		Request0.Helper.addResponseListener(this, listener);
		return this;
	}

	@Override
	public Request6<R, T1, T2, T3, T4, T5, T6> await() {
		Request0.Helper.await(this);
		return this;
	}

	@Override
	public Request6<R, T1, T2, T3, T4, T5, T6> await(long timeout, TimeUnit unit) throws TimeoutException {
		Request0.Helper.await(this, timeout, unit);
		return this;
	}

	@Override
	public Request6<R, T1, T2, T3, T4, T5, T6> publish(String topicName) {
		return publish(Topics.topic(topicName));
	}

	@Override
	public Request6<R, T1, T2, T3, T4, T5, T6> publish(Topic topic) {
		this.topic = Ensure.notNull(topic, "Topic");
		final DispatchContext ctx = Ensure.notNull(getDispatchContext(), "Dispatch Context");
		// Either condition means the request was already dispatched, so it is rejected with an
		// exception rather than sent twice.
		if (getPendingExecutions() == 0 || published) {
			throw new IllegalStateException("Event has already bean published: " + this);
		}
		try {
			log.debug("Publishing {}", this);
			// every queued task holds a pending execution until it has finished
			incPendingExecutions();
			// The caller is not blocked; dispatch continues on the publish executor after this
			// method returns.
			ctx.getPublishExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						@SuppressWarnings("unchecked")
						Iterator<Subscription6<R, T1, T2, T3, T4, T5, T6>> it = ctx.getSubscriptionRegistry().getSubscriptions(Request6.this);
						// Checked before each subscription, so an abort prevents later subscriber
						// tasks from being queued, while queued ones still run.
						while (it.hasNext() && !isAborted()) {
							final Subscription6<R, T1, T2, T3, T4, T5, T6> subscription = it.next();
							// Starting from one with a single subscription, the count goes up
							// twice (publish task, subscriber task) and down three times, ending
							// at zero only after the subscriber task has finished.
							incPendingExecutions();
							ctx.getSubscriberExecutor().execute(new Runnable() {
								@Override
								public void run() {
									try {
										Subscriber6<R, T1, T2, T3, T4, T5, T6> subscriber = subscription.getSubscriber();
										log.debug("Dispatching {}\nTo: {}", Request6.this, subscriber);
										subscriber.onEvent(Request6.this);
									} catch (Exception e) {
										// The error handler receives both the exception and this
										// request, and the task still ends normally.
										ctx.getErrorHandler().onError(e, Request6.this);
									} finally {
										// Always releases this subscriber task's count, even when
										// onEvent fails.
										decPendingExecutions();
									}
								}
							});
						}
					} finally {
						// Releases the publish task's count once all subscriber tasks are queued,
						// or if the registry call throws.
						decPendingExecutions();
					}
				}
			});
			published = true;
		} finally {
			// Removes one count, matching the nonzero count that the check before publishing
			// required.
			decPendingExecutions();
		}
		return this;
	}

}
