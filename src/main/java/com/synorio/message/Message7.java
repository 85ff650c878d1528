/*
 * Defines a seven-argument request whose response type is Void, so it delivers data but produces
 * no value. Its fluent methods delegate to static helpers in Request0 and return this Message7,
 * which keeps chained calls typed. A subscriber failure passed to onError is rethrown to the
 * caller.
 */
package com.synorio.message;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.SubscriberExecutionException;
import com.synorio.request.Request0;
import com.synorio.request.Request7;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class Message7<T1 ,T2, T3, T4, T5, T6, T7> extends Request7<Void, T1, T2, T3, T4, T5, T6, T7>{
    protected Message7(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7){
    	super(arg1, arg2, arg3, arg4, arg5, arg6, arg7);
    }

	@Override
	public Message7<T1, T2 ,T3, T4, T5, T6, T7> setDispatchContext(DispatchContext dispatchContext) {
		Request0.Helper.setDispatchContext(this, dispatchContext);
		return this;
	}


	@Override
	public Message7<T1, T2 ,T3, T4, T5, T6, T7> addResponseListener(ResponseListener<Void> listener) {
		Request0.Helper.addResponseListener(this, listener);
		return this;
	}

    @Override
    public Message7<T1, T2, T3, T4, T5, T6, T7> await(){
        // The untimed wait returns this same instance afterwards, so the caller can keep chaining
        // calls on it.
        Request0.Helper.await(this);
        return this;
    }

    @Override
    public Message7<T1, T2, T3, T4, T5, T6, T7> await(long timeout, TimeUnit unit) throws TimeoutException {
        Request0.Helper.await(this, timeout, unit);
        return this;
    }

    @Override
    public void onError(SubscriberExecutionException e){
        throw e;
    }
}
