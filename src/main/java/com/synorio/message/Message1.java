/*
 * A one-argument request with a Void response, where the single argument goes to Request1's
 * constructor. Every fluent override delegates to the shared static helpers on Request0 and
 * returns this as Message1<T1>, so chaining keeps both the message type and T1.
 */
package com.synorio.message;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.SubscriberExecutionException;
import com.synorio.request.Request0;
import com.synorio.request.Request1;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class Message1<T1> extends Request1<Void, T1> {

	protected Message1(T1 arg1) {
		super(arg1);
	}

	@Override
	public Message1<T1> setDispatchContext(DispatchContext dispatchContext) {
		Request0.Helper.setDispatchContext(this, dispatchContext);
		return this;
	}
	
	
	/**
	 * The listener is typed Void because a message produces no result value.
	 */
	@Override
	public Message1<T1> addResponseListener(ResponseListener<Void> listener) {
		Request0.Helper.addResponseListener(this, listener);
		return this;
	}
	
	
	@Override
	public Message1<T1> await() {
		Request0.Helper.await(this);
		return this;
	}
	

	@Override
	public Message1<T1> await(long timeout, TimeUnit unit) throws TimeoutException {
		Request0.Helper.await(this, timeout, unit);
		return this;
	}
	
	
	@Override
	public void onError(SubscriberExecutionException error) {
		// This rethrows the subscriber's unchecked failure instead of handling it, so it reaches
		// the caller.
		throw error;
	}	
	
}
