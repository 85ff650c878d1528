/*
 * Adds a second typed argument on top of Request1 and repeats that class's publish flow, this time
 * with two-argument subscriptions and subscribers. Argument and type arrays are built by chaining:
 * the public getters size the array to two, and the protected overloads call super to fill slot 0
 * and then fill slot 1. The fluent methods are overridden only to narrow their return type, so
 * chained calls keep Request2. Publishing follows the same protocol of raising the
 * pending-execution count before each task is queued and lowering it in each task's finally.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.subscription.Subscription2;
import com.synorio.subscriber.Subscriber2;
import com.synorio.topic.Topic;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Request2<R, T1, T2> extends Request1<R, T1> {
    private final Logger log = LoggerFactory.getLogger(Request2.class);

    private final T2 arg2;

    private Type paramType2;

    protected Request2(T1 arg1, T2 arg2) {
        super(arg1);
        this.arg2 = arg2;
    }

    public final T2 getArg2() {
        return arg2;
    }

    public final Type getParamType2() {
        if (paramType2 == null) {
            // Index 2 picks T2 from the declaration order R, T1, T2; for extends Request2<Void,
            // String, Long> this resolves to Long.
            paramType2 = GenericTypeReflector.getTypeParameter(getClass(), Request2.class.getTypeParameters()[2]);
            // With T2 unresolved, the stored argument's class stands in, and Object stands in when
            // that argument is null, which keeps the array slot from ever being null.
            if (paramType2 == null) {
                if (arg2 != null)
                    paramType2 = arg2.getClass();
                else
                    paramType2 = Object.class;
            }
        }
        return paramType2;
    }

    @Override
    public Type[] getParamTypes() {
        final Type[] paramTypes = new Type[2];
        getParamTypes(paramTypes);
        return paramTypes;
    }

    @Override
    protected void getParamTypes(Type[] paramTypes) {
        // Slot 0 comes from Request1, so for a Request2 the array reads {T1 type, T2 type}.
        super.getParamTypes(paramTypes);
        paramTypes[1] = getParamType2();
    }

    @Override
    public Object[] getArgs() {
        final Object[] args = new Object[2];
        getArgs(args);
        return args;
    }

    @Override
    protected void getArgs(Object[] args) {
        // The same layering as the type array, so args[i] always lines up with getParamTypes()[i].
        super.getArgs(args);
        args[1] = getArg2();
    }

    @Override
    public Request2<R, T1, T2> setDispatchContext(DispatchContext dispatchContext) {
        // Delegates to Helper and returns this, so a configuration call can be chained straight
        // into publish.
        Helper.setDispatchContext(this, dispatchContext);
        return this;
    }

    @Override
    public Request2<R, T1, T2> addResponseListener(ResponseListener<R> listener) {
        Helper.addResponseListener(this, listener);
        return this;
    }

    @Override
    public Request2<R, T1, T2> await() {
        Helper.await(this);
        return this;
    }

    @Override
    public Request2<R, T1, T2> await(long timeout, TimeUnit unit) throws TimeoutException {
        Helper.await(this, timeout, unit);
        return this;
    }

    @Override
    public Request2<R, T1, T2> publish(String topicName) {
        return publish(Topics.topic(topicName));
    }

    @Override
    public Request2<R, T1, T2> publish(final Topic topic) {
        this.topic = Ensure.notNull(topic, "Topic");
        final DispatchContext ctx = Ensure.notNull(getDispatchContext(), "Dispatch Context");
        // Zero means an earlier publish has already drained completely, and published catches a
        // second call made while the first is still in flight.
        if (getPendingExecutions() == 0 || published)
            throw new IllegalStateException("Event has already bean published: " + this);
        try {
            log.debug("Publishing {}", this);
            // This unit keeps the count above zero until the publish task has finished walking the
            // iterator.
            incPendingExecutions();
            ctx.getPublishExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Iterator<Subscription2<R, T1, T2>> subscriptionIterator = ctx
                                .getSubscriptionRegistry().getSubscriptions(Request2.this);

                        // Stop dispatching to the remaining subscriptions once
                        // the request has been aborted.
                        while (subscriptionIterator.hasNext() && !isAborted()) {
                            final Subscription2<R, T1, T2> subscription = subscriptionIterator.next();
                            // Each subscriber task is counted before it is handed to the executor,
                            // so await cannot see zero while it is still queued.
                            incPendingExecutions();
                            ctx.getSubscriberExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Subscriber2<R, T1, T2> subscriber = subscription.getSubscriber();
                                        log.debug("Dispatching {}\nTo: {}", Request2.this, subscriber);
                                        subscriber.onEvent(Request2.this);
                                    } catch (Exception e) {
                                        // Exceptions from onEvent go to the context's error
                                        // handler, and the loop has already moved on, so later
                                        // subscribers are unaffected.
                                        ctx.getErrorHandler().onError(e, Request2.this);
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
            // The flag is set after the task is handed off; the counter unit taken on entry is
            // still released in the finally below.
            published = true;
        } finally {
            decPendingExecutions();
        }
        return this;
    }
}
