/*
 * Extends the seven-argument request with an eighth argument, growing the argument and type arrays
 * to eight slots, with index 7 filled after the parent fills the rest. Fluent calls delegate to
 * Helper and narrow their return type to this class. Publishing validates the topic, the context
 * and the pending count. It then schedules a publish task that iterates the registry's
 * subscriptions and queues one subscriber task each. Every queued task is counted on the shared
 * pending counter before execute and released in its finally, which keeps the counter above zero
 * until all dispatches end.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.subscription.Subscription8;
import com.synorio.subscriber.Subscriber8;
import com.synorio.topic.Topic;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.aspectj.ConfigurableObject;

public abstract class Request8<R, T1, T2, T3, T4, T5, T6, T7, T8> extends
        Request7<R, T1, T2, T3, T4, T5, T6, T7> implements ConfigurableObject {

    private final Logger log = LoggerFactory
            .getLogger(Request8.class);
    private final T8 arg8;
    private Type paramType8;

    protected Request8(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8) {
        super(arg1, arg2, arg3, arg4, arg5, arg6, arg7);
        this.arg8 = arg8;
    }


    public final T8 getArg8() {
        return arg8;
    }

    public final Type getParamType8() {
        // Lazily computed and then reused. A concrete T8 from the subclass declaration wins,
        // falling back to arg8's runtime class or Object when arg8 is null.
        if (paramType8 == null) {
            paramType8 = GenericTypeReflector.getTypeParameter(getClass(),
                    Request8.class.getTypeParameters()[8]);
            if (paramType8 == null) {
                if (arg8 != null) {
                    paramType8 = arg8.getClass();
                } else {
                    paramType8 = Object.class;
                }
            }
        }
        return paramType8;
    }

    @Override
    public Type[] getParamTypes() {
        // Array length 8 so the inherited overloads can fill indices 0 to 6 before this level
        // writes index 7.
        Type[] types = new Type[8];
        getParamTypes(types);
        return types;
    }

    @Override
    protected void getParamTypes(Type[] types) {
        super.getParamTypes(types);
        types[7] = getParamType8();
    }

    @Override
    public Object[] getArgs() {
        Object[] args = new Object[8];
        getArgs(args);
        return args;
    }

    @Override
    protected void getArgs(Object[] args) {
        super.getArgs(args);
        args[7] = getArg8();
    }


    @Override
    public Request8<R, T1, T2, T3, T4, T5, T6, T7, T8> setDispatchContext(DispatchContext dispatchContext) {
        Helper.setDispatchContext(this, dispatchContext);
        return this;
    }

    @Override
    public Request8<R, T1, T2, T3, T4, T5, T6, T7, T8> addResponseListener(ResponseListener<R> listener) {
        Helper.addResponseListener(this, listener);
        return this;
    }

    @Override
    public Request8<R, T1, T2, T3, T4, T5, T6, T7, T8> await() {
        Helper.await(this);
        return this;
    }

    @Override
    public Request8<R, T1, T2, T3, T4, T5, T6, T7, T8> await(
            long timeout, TimeUnit unit) throws TimeoutException {
        Helper.await(this, timeout, unit);
        return this;
    }


    @Override
    public Request8<R, T1, T2, T3, T4, T5, T6, T7, T8> publish(String topicName) {
        return publish(Topics.topic(topicName));
    }

    @Override
    public Request8<R, T1, T2, T3, T4, T5, T6, T7, T8> publish(final Topic topic) {
        // Assigned before the checks, so even a rejected publish replaces the stored topic.
        this.topic = Ensure.notNull(topic, "Topic");
        final DispatchContext ctx = Ensure.notNull(getDispatchContext(), "Dispatch Context");
        // Rejects a repeat publish and a call made when no pending count is held. The outer
        // finally later releases the count held here.
        if (getPendingExecutions() == 0 || published) {
            throw new IllegalStateException("Event has already bean published: " + this);
        }
        try {
            log.debug("Publishing {}", this);
            // Counts the publish task before it is queued, so the counter cannot drop to zero
            // before that task has run.
            incPendingExecutions();
            ctx.getPublishExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Iterator<Subscription8<R, T1, T2, T3, T4, T5, T6, T7, T8>>
                                subscriptionIterator = ctx.getSubscriptionRegistry().getSubscriptions(Request8.this);
                        // Abort stops only the scheduling of further subscribers. Tasks already
                        // handed to the executor still deliver.
                        while (subscriptionIterator.hasNext() && !isAborted()) {
                            final Subscription8<R, T1, T2, T3, T4, T5, T6, T7, T8> subscription = subscriptionIterator.next();
                            // Each subscriber task gets its own count before execute, balanced by
                            // the decrement in that task's finally.
                            incPendingExecutions();
                            ctx.getSubscriberExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Subscriber8<R, T1, T2, T3, T4, T5, T6, T7, T8> subscriber = subscription.getSubscriber();
                                        log.debug("Dispatching {}\nTo: {}", Request8.this, subscriber);
                                        subscriber.onEvent(Request8.this);
                                    } catch (Exception e) {
                                        // Exceptions from onEvent go to the context's error
                                        // handler and do not stop other subscriber tasks.
                                        ctx.getErrorHandler().onError(e, Request8.this);
                                    } finally {
                                        decPendingExecutions();
                                    }
                                }
                            });
                        }
                    } finally {
                        // Released after every subscriber task has been queued, so per-subscriber
                        // counts are already in place when this drops.
                        decPendingExecutions();
                    }
                }
            });
            // Only reached once the executor accepted the publish task. A rejected task leaves the
            // request unpublished.
            published = true;
        } finally {
            // Releases the count that the entry check required to be nonzero. This runs whether or
            // not scheduling succeeded.
            decPendingExecutions();
        }
        return this;
    }
}
