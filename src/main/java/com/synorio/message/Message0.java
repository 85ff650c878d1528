/*
 * A no-argument request whose response type is Void, so it carries no result. Each fluent method
 * delegates to the static helpers on Request0 and returns this typed as Message0, so chained calls
 * keep the message type.
 */
package com.synorio.message;

import com.synorio.DispatchContext;
import com.synorio.ResponseListener;
import com.synorio.SubscriberExecutionException;
import com.synorio.request.Request0;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable
public abstract class Message0 extends Request0<Void> {

	protected Message0() {
	}


	@Override
	public Message0 setDispatchContext(DispatchContext dispatchContext) {
		Request0.Helper.setDispatchContext(this, dispatchContext);
		return this;
	}
	
	
	@Override
	public Message0 addResponseListener(ResponseListener<Void> listener) {
		Request0.Helper.addResponseListener(this, listener);
		return this;
	}
	
	
	@Override
	public Message0 await() {
		Request0.Helper.await(this);
		return this;
	}
	

	@Override
	public Message0 await(long timeout, TimeUnit unit) throws TimeoutException {
		Request0.Helper.await(this, timeout, unit);
		return this;
	}
	
	
	@Override
	public void onError(SubscriberExecutionException error) {
		// This compiles without a throws clause, so SubscriberExecutionException is unchecked, and
		// the subscriber's failure propagates to whoever triggered the callback.
		throw error;
	}
	
}
