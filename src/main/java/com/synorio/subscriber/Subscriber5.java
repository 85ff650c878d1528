package com.synorio.subscriber;

import com.synorio.annotation.Reference;
import com.synorio.internal.Reachability;
import com.synorio.request.Request5;

/**
 * Subscribes to a Request<R>
 * 
 * @param <R> The result type
 * @param <T1> The first parameter type
 * @param <T2> The second parameter type
 * @param <T3> The third parameter type
 * @param <T4> The fourth parameter type
 * @param <T5> The fifth parameter type
 */
@Reference(Reachability.HARD)
public abstract class Subscriber5<R, T1, T2, T3, T4, T5> extends com.synorio.internal.subscriber.Subscriber5<R, T1, T2, T3, T4, T5>
{
    private Request5<R, T1, T2, T3, T4, T5> event;

    @Override
    public Request5<R, T1, T2, T3, T4, T5> getCurrentEvent()
    {
        return event;
    }

    public void onEvent(final Request5<R, T1, T2, T3, T4, T5> event) throws Exception
    {
        // Stored before dispatch so getCurrentEvent returns this request while a handler runs. It
        // remains set until the next delivery replaces it.
        this.event = event;

        if (isAdapter() && useEventArg())
        {
            // An adapter that wants the event receives the whole request. No response is added on
            // this path, even when the event is a request.
            invoke(event);
        }
        else if (event.isRequest())
        {
            // Only requests add a response. The five arguments are read from the event in declared
            // order, arg1 first.
            event.addResponse(onRequest(event.getArg1(), event.getArg2(), event.getArg3(), event.getArg4(),
                    event.getArg5()));
        }
        else
        {
            onMessage(event.getArg1(), event.getArg2(), event.getArg3(), event.getArg4(), event.getArg5());
        }
    }

    public R onRequest(final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5) throws Exception
    {
        return invoke(arg1, arg2, arg3, arg4, arg5);
    }

    /**
     * For messages, any value returned by invoke is ignored.
     */
    public void onMessage(final T1 arg1, final T2 arg2, final T3 arg3, final T4 arg4, final T5 arg5) throws Exception
    {
        invoke(arg1, arg2, arg3, arg4, arg5);
    }
}
