/*
 * Defines a four-argument request whose response type is fixed to Void, so it carries data but
 * produces no value. Setting the dispatch context, adding listeners and waiting all go through
 * static helpers in Request0. Each method returns this Message4 type, which keeps chained calls
 * typed, and onError rethrows the failure.
 */
package com.synorio.message;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.SubscriberExecutionException;
import com.synorio.request.Request0;
import com.synorio.request.Request4;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class Message4<T1 ,T2, T3, T4> extends Request4<Void, T1, T2, T3, T4>{
    protected Message4(T1 arg1, T2 arg2, T3 arg3, T4 arg4){
    	// The four arguments go to Request4 unchanged and in the same order.
    	super(arg1, arg2, arg3, arg4);
    }

	@Override
	public Message4<T1, T2 ,T3, T4> setDispatchContext(DispatchContext dispatchContext) {
		Request0.Helper.setDispatchContext(this, dispatchContext);
		return this;
	}


	@Override
	public Message4<T1, T2 ,T3, T4> addResponseListener(ResponseListener<Void> listener) {
		Request0.Helper.addResponseListener(this, listener);
		return this;
	}

    @Override
    public Message4<T1, T2, T3, T4> await(){
        Request0.Helper.await(this);
        return this;
    }

    @Override
    public Message4<T1, T2, T3, T4> await(long timeout, TimeUnit unit) throws TimeoutException {
        Request0.Helper.await(this, timeout, unit);
        return this;
    }

    @Override
    public void onError(SubscriberExecutionException e){
        throw e;
    }
}
