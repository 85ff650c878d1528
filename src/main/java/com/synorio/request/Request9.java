/*
 * Carries nine typed arguments and publishes itself asynchronously to the subscriptions the
 * registry returns for it. Argument values and their declared types come from the
 * getArgs/getParamTypes pairs, where each arity level fills its own slot after its superclass
 * fills the lower ones. publish hands a task to the context's publish executor, and that task
 * hands each subscriber call to the subscriber executor. A shared pending-execution count tracks
 * the outstanding work.
 */
package com.synorio.request;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.Topics;
import com.synorio.internal.Ensure;
import com.synorio.internal.subscription.Subscription9;
import com.synorio.subscriber.Subscriber9;
import com.synorio.topic.Topic;
import com.googlecode.gentyref.GenericTypeReflector;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * Request with 9 parameters
 * 
 */
@Configurable
@SuppressWarnings("unchecked")
public abstract class Request9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Request8<R, T1, T2, T3, T4, T5, T6, T7, T8>
{
    private final Logger log = LoggerFactory.getLogger(Request9.class);

    /**
     * The ninth argument, returned as-is by getArg9 and placed at index 8 by getArgs.
     */
    private final T9 arg9;
    /**
     * Resolved lazily by getParamType9 and cached here; null until that first call.
     */
    private Type paramType9;

    protected Request9(final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5, final T6 arg6,
            final T7 arg7, final T8 arg8, final T9 arg9)
    {
        super(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
        this.arg9 = arg9;
    }

    /**
     * Gets argument 9
     * 
     * @return The 9th parameter argument
     */
    public final T9 getArg9()
    {
        return arg9;
    }

    public final Type getParamType9()
    {
        if (paramType9 == null)
        {
            // Resolves T9 against the concrete subclass; index 9 of Request9's type parameters is
            // T9 because R sits at index 0.
            paramType9 =
                    GenericTypeReflector.getTypeParameter(this.getClass(), Request9.class.getTypeParameters()[9]);
            // When the reflector cannot bind T9 and returns null, fall back to the runtime class
            // of arg9, or to Object when arg9 is null; e.g. an unbound T9 with arg9 = "x" yields
            // String.
            if (paramType9 == null)
            {
                paramType9 = arg9 != null ? arg9.getClass() : Object.class;
            }
        }

        return paramType9;
    }
    
    @Override
    public Type[] getParamTypes()
    {
        // Sized for nine parameters; the protected overload fills indices 0 to 7 through the
        // superclass chain and index 8 here.
        final Type[] paramTypes = new Type[9];
        getParamTypes(paramTypes);
        return paramTypes;
    }
    
    @Override
    protected void getParamTypes(final Type[] paramTypes)
    {
        super.getParamTypes(paramTypes);
        paramTypes[8] = getParamType9();
    }

    @Override
    public Object[] getArgs()
    {
        // Same layout as getParamTypes: index i holds argument i+1.
        final Object[] params = new Object[9];
        getArgs(params);
        return params;
    }
    
    @Override
    protected void getArgs(final Object[] params)
    {
        super.getArgs(params);
        params[8] = getArg9();
    }

    @Override
    public Request9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> setDispatchContext(final DispatchContext dispatchContext)
    {
        // Narrows the return type to Request9 so calls can be chained; the work itself is done in
        // Request0.Helper.
        Request0.Helper.setDispatchContext(this, dispatchContext);
        return this;
    }

    @Override
    public Request9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> addResponseListener(final ResponseListener<R> responseListener)
    {
        Request0.Helper.addResponseListener(this, responseListener);
        return this;
    }

    @Override
    public Request9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> await()
    {
        Request0.Helper.await(this);
        return this;
    }

    @Override
    public Request9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> await(final long timeout, final TimeUnit unit) 
        throws TimeoutException
    {
        Request0.Helper.await(this, timeout, unit);
        return this;
    }

    @Override
    public Request9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> publish(final String topicName)
    {
        // Resolves the name to a Topic and delegates, so both overloads go through the same
        // checks.
        return publish(Topics.topic(topicName));
    }

    @Override
    public Request9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> publish(final Topic topic)
    {
        this.topic = Ensure.notNull(topic, "Topic");
        // A dispatch context must already be set, e.g. through setDispatchContext.
        final DispatchContext ctx = Ensure.notNull(getDispatchContext(), "Dispatch Context");

        // A request is published at most once: a second call throws, and so does a call made after
        // the pending count has dropped to zero.
        if (getPendingExecutions() == 0 || published)
        {
            throw new IllegalStateException("Event has already bean published: " + this);
        }
        
        try
        {
            log.debug("Publishing {}", this);
            // The extra count held while the task is submitted is released by this method's
            // finally, and the task's own finally releases the count held before publish. With a
            // starting count of 1 and two subscribers: 2 here, 1 after the finally, 3 once both
            // are dispatched, 1 after both run, 0 when the task ends.
            incPendingExecutions();
            ctx.getPublishExecutor().execute(new Runnable() { public void run() 
            {
                try
                {
                    final Iterator<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> it =
                            ctx.getSubscriptionRegistry().getSubscriptions(Request9.this);

                    // An abort stops further dispatch, but subscribers already handed to the
                    // executor still run.
                    while (it.hasNext() && !isAborted())
                    {
                        final Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscription = it.next();

                        // Counted before submission so the total cannot reach zero between
                        // submitting and running the subscriber.
                        incPendingExecutions();

                        ctx.getSubscriberExecutor().execute(new Runnable() { public void run() 
                        {
                            try
                            {
                                final Subscriber9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscriber = subscription.getSubscriber();
                                log.debug("Dispatching {}\nTo: {}", Request9.this, subscriber);
                                
                                subscriber.onEvent(Request9.this);
                            }
                            catch (final Exception e)
                            {
                                // Subscriber failures go to the error handler instead of
                                // propagating, so one failing subscriber does not stop the loop.
                                ctx.getErrorHandler().onError(e, Request9.this);
                            }
                            finally
                            {
                                // Released whether the subscriber succeeded or failed.
                                decPendingExecutions();
                            }
                        }});
                    }
                }
                finally
                {
                    decPendingExecutions();
                }
            }});
            // Set only after execute returns; if submission throws, published stays false and the
            // finally below still undoes the increment.
            published = true;
        }
        finally
        {
            decPendingExecutions();
        }

        return this;
    }
}
