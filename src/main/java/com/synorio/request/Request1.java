/*
 * Holds a request's first argument and dispatches the request to matching subscriptions. publish
 * queues a task on the context's publish executor, and that task submits one task per subscription
 * to the subscriber executor. Each task raises the inherited pending-execution count before it is
 * queued and lowers it in a finally, so the count falls to zero only after dispatch has ended.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.subscription.Subscription1;
import com.synorio.subscriber.Subscriber1;
import com.synorio.topic.Topic;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Request1<R, T1> extends Request0<R> {
	private final Logger log = LoggerFactory.getLogger(Request1.class);

	private final T1 arg1;
	private Type paramType1;

	protected Request1(T1 arg1) {
		this.arg1 = arg1;
	}

	public final T1 getArg1() {
		return arg1;
	}

	public final Type getParamType1() {
		if (paramType1 == null) {
			// Index 1 selects T1, because R is index 0; for a subclass declared as extends
			// Request1<String, Integer> this yields Integer.
			paramType1 = GenericTypeReflector.getTypeParameter(getClass(), Request1.class.getTypeParameters()[1]);
			// Null means the subclass leaves T1 unbound, so the argument's runtime class is used,
			// or Object when the argument is null; either way the result is cached in paramType1.
			if (paramType1 == null) {
				if (arg1 != null)
					paramType1 = arg1.getClass();
				else
					paramType1 = Object.class;
			}
		}
		return paramType1;
	}

	@Override
	public Type[] getParamTypes() {
		// The array is sized to the arity here and the protected overload fills the slots, so each
		// subclass that adds an argument calls super to fill the lower indexes first.
		final Type[] paramTypes = new Type[1];
		getParamTypes(paramTypes);
		return paramTypes;
	}

	protected void getParamTypes(Type[] paramTypes) {
		paramTypes[0] = getParamType1();
	}

	@Override
	public Object[] getArgs() {
		final Object[] args = new Object[1];
		getArgs(args);
		return args;
	}

	protected void getArgs(Object[] args) {
		args[0] = getArg1();
	}

	@Override
	public Request1<R, T1> setDispatchContext(DispatchContext dispatchContext) {
		Helper.setDispatchContext(this, dispatchContext);
		return this;
	}

	@Override
	public Request1<R, T1> addResponseListener(ResponseListener<R> listener) {
		Helper.addResponseListener(this, listener);
		return this;
	}

	@Override
	public Request1<R, T1> await() {
		Helper.await(this);
		return this;
	}

	@Override
	public Request1<R, T1> await(long timeout, TimeUnit unit) throws TimeoutException {
		Helper.await(this, timeout, unit);
		return this;
	}

	@Override
	public Request1<R, T1> publish(String topicName) {
		return publish(Topics.topic(topicName));
	}

	@Override
	public Request1<R, T1> publish(final Topic topic) {
		this.topic = Ensure.notNull(topic, "Topic");
		final DispatchContext ctx = Ensure.notNull(getDispatchContext(), "Dispatch Context");
		// A zero count means an earlier publish has fully drained. The outer finally releases one
		// unit that was held on entry, so a second publish fails once the first is done; published
		// refuses it while the first still runs.
		if (getPendingExecutions() == 0 || published)
			throw new IllegalStateException("Event has already bean published: " + this);
		try {
			log.debug("Publishing {}", this);
			// Raised before the publish task is queued and lowered only in that task's finally, so
			// the count cannot reach zero while subscriptions are still being submitted.
			incPendingExecutions();
			ctx.getPublishExecutor().execute(new Runnable() {

				@Override
				public void run() {
					try {
						Iterator<Subscription1<R, T1>> subscriptionIterator = ctx
								.getSubscriptionRegistry().getSubscriptions(Request1.this);

						// Stop dispatching to the remaining subscriptions once
						// the request has been aborted.
						while (subscriptionIterator.hasNext() && !isAborted()) {
							final Subscription1<R, T1> subscription = subscriptionIterator.next();
							// Raised inside the publish task before that task lowers its own unit,
							// so each subscriber task is counted before the total can fall.
							incPendingExecutions();
							ctx.getSubscriberExecutor().execute(new Runnable() {
								@Override
								public void run() {
									try {
										Subscriber1<R, T1> subscriber = subscription.getSubscriber();
										log.debug("Dispatching {}\nTo: {}", Request1.this, subscriber);
										subscriber.onEvent(Request1.this);
									} catch (Exception e) {
										// A failing subscriber is reported to the error handler
										// and does not stop the others, and the finally still
										// lowers the count.
										ctx.getErrorHandler().onError(e, Request1.this);
									} finally {
										decPendingExecutions();
									}
								}
							});
						}
					} finally {
						decPendingExecutions();
					}
				}
			});
			// Set only after execute returns, so if the executor rejects the task, published stays
			// false while the outer finally still lowers the count.
			published = true;
		} finally {
			decPendingExecutions();
		}
		return this;
	}
}
