/*
 * Adds a seventh argument to a request and widens the parent's argument and parameter-type arrays
 * to seven slots, each level filling its own index after its superclass fills the lower ones. The
 * fluent setters and await calls delegate to Helper and return this type so chained calls keep the
 * full generic signature. Publishing records the topic, checks the dispatch context and pending
 * count, then hands one task to the publish executor. That task walks the matching subscriptions
 * and queues one dispatch per subscriber on the subscriber executor. A shared pending-execution
 * counter is raised before each task is queued and lowered in that task's finally block, so it
 * cannot reach zero while a queued dispatch is unfinished.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.subscription.Subscription7;
import com.synorio.subscriber.Subscriber7;
import com.synorio.topic.Topic;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.aspectj.ConfigurableObject;

public abstract class Request7<R, T1, T2, T3, T4, T5, T6, T7> extends
        Request6<R, T1, T2, T3, T4, T5, T6> implements ConfigurableObject {

    private final Logger log = LoggerFactory
            .getLogger(Request7.class);
    private final T7 arg7;
    private Type paramType7;

    protected Request7(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7) {
        super(arg1, arg2, arg3, arg4, arg5, arg6);
        this.arg7 = arg7;
    }


    public final T7 getArg7() {
        return arg7;
    }

    public final Type getParamType7() {
        // Resolved once and cached. A subclass that binds T7 to a concrete type yields that type;
        // otherwise the runtime class of arg7 is used, and Object when arg7 is null.
        if (paramType7 == null) {
            paramType7 = GenericTypeReflector.getTypeParameter(getClass(),
                    Request7.class.getTypeParameters()[7]);
            if (paramType7 == null) {
                if (arg7 != null) {
                    paramType7 = arg7.getClass();
                } else {
                    paramType7 = Object.class;
                }
            }
        }
        return paramType7;
    }

    @Override
    public Type[] getParamTypes() {
        // The superclass overload writes the lower slots and this level adds index 6.
        Type[] types = new Type[7];
        getParamTypes(types);
        return types;
    }

    @Override
    protected void getParamTypes(Type[] types) {
        super.getParamTypes(types);
        types[6] = getParamType7();
    }

    @Override
    public Object[] getArgs() {
        Object[] args = new Object[7];
        getArgs(args);
        return args;
    }

    @Override
    protected void getArgs(Object[] args) {
        super.getArgs(args);
        args[6] = getArg7();
    }


    @Override
    public Request7<R, T1, T2, T3, T4, T5, T6, T7> setDispatchContext(DispatchContext dispatchContext) {
        Helper.setDispatchContext(this, dispatchContext);
        return this;
    }

    @Override
    public Request7<R, T1, T2, T3, T4, T5, T6, T7> addResponseListener(ResponseListener<R> listener) {
        Helper.addResponseListener(this, listener);
        return this;
    }

    @Override
    public Request7<R, T1, T2, T3, T4, T5, T6, T7> await() {
        Helper.await(this);
        return this;
    }

    @Override
    public Request7<R, T1, T2, T3, T4, T5, T6, T7> await(
            long timeout, TimeUnit unit) throws TimeoutException {
        Helper.await(this, timeout, unit);
        return this;
    }


    @Override
    public Request7<R, T1, T2, T3, T4, T5, T6, T7> publish(String topicName) {
        return publish(Topics.topic(topicName));
    }

    @Override
    public Request7<R, T1, T2, T3, T4, T5, T6, T7> publish(final Topic topic) {
        // The topic is stored before the state checks, so a publish that then throws still leaves
        // this field changed.
        this.topic = Ensure.notNull(topic, "Topic");
        final DispatchContext ctx = Ensure.notNull(getDispatchContext(), "Dispatch Context");
        // A second publish, or a call when the counter is already zero, is rejected. The count
        // held at this point is released by the outer finally below.
        if (getPendingExecutions() == 0 || published) {
            throw new IllegalStateException("Event has already bean published: " + this);
        }
        try {
            log.debug("Publishing {}", this);
            // Raised before the task is queued, so the counter covers the gap between scheduling
            // and running and is lowered by that task's own finally.
            incPendingExecutions();
            ctx.getPublishExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Iterator<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>>
                                subscriptionIterator = ctx.getSubscriptionRegistry().getSubscriptions(Request7.this);
                        // Abort is checked before each subscription. Subscribers already queued
                        // still run, but no further ones are scheduled.
                        while (subscriptionIterator.hasNext() && !isAborted()) {
                            final Subscription7<R, T1, T2, T3, T4, T5, T6, T7> subscription = subscriptionIterator.next();
                            // One count per subscriber task, taken before execute so await cannot
                            // see zero while the task waits in the executor queue.
                            incPendingExecutions();
                            ctx.getSubscriberExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> subscriber = subscription.getSubscriber();
                                        log.debug("Dispatching {}\nTo: {}", Request7.this, subscriber);
                                        subscriber.onEvent(Request7.this);
                                    } catch (Exception e) {
                                        // A failing subscriber is reported to the error handler
                                        // instead of ending the dispatch of the others.
                                        ctx.getErrorHandler().onError(e, Request7.this);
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
            // Set only after the publish executor accepted the task. If execute throws, the flag
            // stays false and the finally below still runs.
            published = true;
        } finally {
            decPendingExecutions();
        }
        return this;
    }
}
