/*
 * Receives two-argument requests and records the current event. It then either passes the event
 * whole to an adapter that wants it or unpacks both arguments into onRequest or onMessage.
 */
package com.synorio.subscriber;

import com.synorio.annotation.Reference;
import com.synorio.internal.Reachability;
import com.synorio.request.Request2;

/**
 * Subscribes to a Request<R>
 * 
 * @param <R> The result type
 * @param <T1> The first parameter type
 * @param <T2> The second parameter type
 */
@Reference(Reachability.HARD)
public abstract class Subscriber2<R, T1, T2> extends com.synorio.internal.subscriber.Subscriber2<R, T1, T2>
{
    private Request2<R, T1, T2> event;

    @Override
    public Request2<R, T1, T2> getCurrentEvent()
    {
        return event;
    }

    public void onEvent(final Request2<R, T1, T2> event) throws Exception
    {
        this.event = event;

        if (isAdapter() && useEventArg())
        {
            invoke(event);
        }
        else if (event.isRequest())
        {
            // The value onRequest returns becomes a response on the request; overriding onRequest
            // replaces the default invoke call.
            event.addResponse(onRequest(event.getArg1(), event.getArg2()));
        }
        else
        {
            // Messages produce no response, so any invoke result is dropped.
            onMessage(event.getArg1(), event.getArg2());
        }
    }

    public R onRequest(final T1 arg1, final T2 arg2) throws Exception
    {
        return invoke(arg1, arg2);
    }

    public void onMessage(final T1 arg1, final T2 arg2) throws Exception
    {
        invoke(arg1, arg2);
    }
}
