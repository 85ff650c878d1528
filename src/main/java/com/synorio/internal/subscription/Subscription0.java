/*
 * Holds a Subscriber0 with its topic matcher and keeps a typed reference, so getSubscriber returns
 * it without a cast.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber0;
import com.synorio.topic.TopicMatcher;

public class Subscription0<R> extends Subscription {

	private final Subscriber0<R> subscriber;
	
	
	public Subscription0(TopicMatcher matcher, Subscriber0<R> subscriber) {
		super(matcher, subscriber);
		this.subscriber = subscriber;
	}
	

	public Subscriber0<R> getSubscriber() {
		return subscriber;
	}

}
