/*
 * A message with eight arguments: a Request8 whose response type is Void, so isRequest is false,
 * addResponse(R) and getResponses throw IllegalStateException, and subscribers can only finish or
 * fail. Each override delegates to Request0.Helper and returns Message8, so calls chain without
 * casts.
 */
package com.synorio.message;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.SubscriberExecutionException;
import com.synorio.request.Request0;
import com.synorio.request.Request8;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class Message8<T1, T2, T3, T4, T5, T6, T7, T8> extends Request8<Void, T1, T2, T3, T4, T5, T6, T7, T8> {


	protected Message8(T1 arg1, T2 arg2, T3 arg3, T4 arg4, T5 arg5, T6 arg6, T7 arg7, T8 arg8) {
		super(arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
	}

	@Override
	public Message8<T1, T2, T3, T4, T5, T6, T7, T8> setDispatchContext(DispatchContext dispatchContext) {
	    Request0.Helper.setDispatchContext(this, dispatchContext);
	    return this;
	}

	@Override
	public Message8<T1, T2, T3, T4, T5, T6, T7, T8> addResponseListener(ResponseListener<Void> listener) {
	    Request0.Helper.addResponseListener(this, listener);
	    return this;
	}

	@Override
	public Message8<T1, T2, T3, T4, T5, T6, T7, T8> await() {
	    Request0.Helper.await(this);
	    return this;
	}

	@Override
	public Message8<T1, T2, T3, T4, T5, T6, T7, T8> await(long timeout, TimeUnit unit) throws TimeoutException {
	    Request0.Helper.await(this, timeout, unit);
	    return this;
	}

	/**
	 * Request0's constructor registers each instance as its own first listener, so a subscriber
	 * failure passed to addResponse(Throwable) is rethrown here to that caller, and listeners
	 * added later are not told of it.
	 */
	@Override
	public void onError(SubscriberExecutionException error) {	
		throw error;
	}
}
