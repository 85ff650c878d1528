/*
 * Defines a six-argument request whose response type is Void, so it delivers data without
 * producing a value. Each method hands its work to a static helper in Request0 and returns this
 * Message6, so chained calls keep the narrowed type. Any subscriber failure passed to onError is
 * thrown back out.
 */
package com.synorio.message;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.SubscriberExecutionException;
import com.synorio.request.Request0;
import com.synorio.request.Request6;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Spring's Configurable lets dependencies be injected into instances built with new, provided the
 * application has configured AspectJ weaving.
 */
@Configurable
public abstract class Message6<T1 ,T2, T3, T4, T5, T6> extends Request6<Void, T1, T2, T3, T4, T5, T6>{
    protected Message6(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6){
    	super(arg1, arg2, arg3, arg4, arg5, arg6);
    }

	@Override
	public Message6<T1, T2 ,T3, T4, T5, T6> setDispatchContext(DispatchContext dispatchContext) {
		Request0.Helper.setDispatchContext(this, dispatchContext);
		return this;
	}


	@Override
	public Message6<T1, T2 ,T3, T4, T5, T6> addResponseListener(ResponseListener<Void> listener) {
		Request0.Helper.addResponseListener(this, listener);
		return this;
	}

    @Override
    public Message6<T1, T2, T3, T4, T5, T6> await(){
        Request0.Helper.await(this);
        return this;
    }

    @Override
    public Message6<T1, T2, T3, T4, T5, T6> await(long timeout, TimeUnit unit) throws TimeoutException {
        Request0.Helper.await(this, timeout, unit);
        return this;
    }

    @Override
    public void onError(SubscriberExecutionException e){
        throw e;
    }
}
