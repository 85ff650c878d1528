/*
 * Turns a delivered zero-argument request into a call on invoke; the result becomes a response
 * when the event is a request and is discarded otherwise.
 */
package com.synorio.subscriber;

import com.synorio.annotation.Reference;
import com.synorio.internal.Reachability;
import com.synorio.request.Request0;

/**
 * Subscribes to a Request<R>
 * 
 */
@Reference(Reachability.HARD)
public abstract class Subscriber0<R> extends com.synorio.internal.subscriber.Subscriber0<R>
{
    private Request0<R> event;

    @Override
    public Request0<R> getCurrentEvent()
    {
        return event;
    }

    public void onEvent(final Request0<R> event) throws Exception
    {
        // Stored first so getCurrentEvent returns this event while invoke runs; only the latest
        // event is kept.
        this.event = event;

        if (isAdapter() && useEventArg())
        {
            invoke(event);
        }
        else if (event.isRequest())
        {
            event.addResponse(onRequest());
        }
        else
        {
            onMessage();
        }
    }

    public R onRequest() throws Exception
    {
        return invoke();
    }

    public void onMessage() throws Exception
    {
        invoke();
    }
}
