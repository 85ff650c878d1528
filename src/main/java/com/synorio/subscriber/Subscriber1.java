/*
 * Unpacks a one-argument request into onRequest, whose result is added as a response, or into
 * onMessage. Both call invoke by default, and adapters that use the event argument get the whole
 * event instead.
 */
package com.synorio.subscriber;

import com.synorio.annotation.Reference;
import com.synorio.internal.Reachability;
import com.synorio.request.Request1;

/**
 * Subscribes to a Request<R>
 * 
 * @param <R> The result type
 * @param <T1> The first parameter type
 */
@Reference(Reachability.HARD)
public abstract class Subscriber1<R, T1> extends com.synorio.internal.subscriber.Subscriber1<R, T1>
{
    private Request1<R, T1> event;

    @Override
    public Request1<R, T1> getCurrentEvent()
    {
        return event;
    }

    public void onEvent(final Request1<R, T1> event) throws Exception
    {
        // Stored before dispatch so getCurrentEvent returns this event during handling.
        this.event = event;

        if (isAdapter() && useEventArg())
        {
            invoke(event);
        }
        else if (event.isRequest())
        {
            event.addResponse(onRequest(event.getArg1()));
        }
        else
        {
            onMessage(event.getArg1());
        }
    }

    public R onRequest(final T1 arg1) throws Exception
    {
        return invoke(arg1);
    }

    public void onMessage(final T1 arg1) throws Exception
    {
        invoke(arg1);
    }
}
