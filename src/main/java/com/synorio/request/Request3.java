/*
 * Extends Request2 with a third typed argument and dispatches to three-argument subscriptions.
 * getParamTypes and getArgs allocate arrays of length three, then fill them through the chained
 * protected overloads: Request1 fills index 0, Request2 fills index 1 and this class fills index
 * 2. publish reads the subscription registry and the executors from the dispatch context and keeps
 * the same pending-execution accounting as the lower arities. The fluent overrides keep Request3
 * as the return type for chaining.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.subscription.Subscription3;
import com.synorio.subscriber.Subscriber3;
import com.synorio.topic.Topic;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Request3<R, T1, T2, T3> extends Request2<R, T1, T2> {
    private final Logger log = LoggerFactory.getLogger(Request3.class);

    private final T3 arg3;
    private Type paramType3;

    protected Request3(T1 arg1, T2 arg2, T3 arg3) {
        super(arg1, arg2);
        this.arg3 = arg3;
    }

    public final T3 getArg3() {
        return arg3;
    }

    public final Type getParamType3() {
        if (paramType3 == null) {
            // Index 3 is T3 in the order R, T1, T2, T3; a subclass fixing T3 to Boolean makes this
            // Boolean.
            paramType3 = GenericTypeReflector.getTypeParameter(getClass(), Request3.class.getTypeParameters()[3]);
            // When T3 is still a type variable, the argument's class is used, and Object when the
            // argument is null; the value is computed once and then reused.
            if (paramType3 == null) {
                if (arg3 != null)
                    paramType3 = arg3.getClass();
                else
                    paramType3 = Object.class;
            }
        }
        return paramType3;
    }

    @Override
    public Type[] getParamTypes() {
        // A length of three matches the highest index written, 2, by the override below.
        final Type[] paramTypes = new Type[3];
        getParamTypes(paramTypes);
        return paramTypes;
    }

    @Override
    protected void getParamTypes(Type[] paramTypes) {
        // For a Request3 instance the super chain reaches Request1, which writes index 0, and then
        // Request2 writes index 1, before index 2 is written here.
        super.getParamTypes(paramTypes);
        paramTypes[2] = getParamType3();
    }

    @Override
    public Object[] getArgs() {
        final Object[] args = new Object[3];
        getArgs(args);
        return args;
    }

    @Override
    protected void getArgs(Object[] args) {
        // The arguments land in the same positions as their types, so callers can pair args[i]
        // with getParamTypes()[i].
        super.getArgs(args);
        args[2] = getArg3();
    }

    @Override
    public Request3<R, T1, T2, T3> setDispatchContext(DispatchContext dispatchContext) {
        Helper.setDispatchContext(this, dispatchContext);
        return this;
    }

    @Override
    public Request3<R, T1, T2, T3> addResponseListener(ResponseListener<R> listener) {
        Helper.addResponseListener(this, listener);
        return this;
    }

    @Override
    public Request3<R, T1, T2, T3> await() {
        // Waiting is delegated to Helper, and this is returned so the caller keeps the Request3
        // type.
        Helper.await(this);
        return this;
    }

    @Override
    public Request3<R, T1, T2, T3> await(long timeout, TimeUnit unit) throws TimeoutException {
        Helper.await(this, timeout, unit);
        return this;
    }

    @Override
    public Request3<R, T1, T2, T3> publish(String topicName) {
        return publish(Topics.topic(topicName));
    }

    @Override
    public Request3<R, T1, T2, T3> publish(final Topic topic) {
        this.topic = Ensure.notNull(topic, "Topic");
        final DispatchContext ctx = Ensure.notNull(getDispatchContext(), "Dispatch Context");
        // A zero count means an earlier publish has fully drained. This call releases one unit
        // held on entry in the outer finally, so publishing twice fails once the first run is
        // done; published refuses it while the first still runs.
        if (getPendingExecutions() == 0 || published)
            throw new IllegalStateException("Event has already bean published: " + this);
        try {
            log.debug("Publishing {}", this);
            // The publish task holds this unit for as long as it is iterating, so the count stays
            // positive until all subscriber tasks have been counted.
            incPendingExecutions();
            ctx.getPublishExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        Iterator<Subscription3<R, T1, T2, T3>> subscriptionIterator = ctx
                                .getSubscriptionRegistry().getSubscriptions(Request3.this);

                        // Stop dispatching to the remaining subscriptions once
                        // the request has been aborted.
                        while (subscriptionIterator.hasNext() && !isAborted()) {
                            final Subscription3<R, T1, T2, T3> subscription = subscriptionIterator.next();
                            // Counting before submission means a subscriber task that runs and
                            // finishes at once cannot bring the total to zero early.
                            incPendingExecutions();
                            ctx.getSubscriberExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Subscriber3<R, T1, T2, T3> subscriber = subscription.getSubscriber();
                                        log.debug("Dispatching {}\nTo: {}", Request3.this, subscriber);
                                        subscriber.onEvent(Request3.this);
                                    } catch (Exception e) {
                                        // Errors are routed to the context's handler per
                                        // subscriber, so one failure does not cancel delivery to
                                        // the rest, and the finally still releases the unit.
                                        ctx.getErrorHandler().onError(e, Request3.this);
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
            // Reached only if execute returned normally, so a rejected task leaves published false
            // while the entry unit is released regardless.
            published = true;
        } finally {
            decPendingExecutions();
        }
        return this;
    }
}
