package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber0;
import com.synorio.topic.TopicMatcher;

public class Subscription0<R> extends Subscription {

	/**
	 * Typed copy of the subscriber also given to the base, so callers need no cast.
	 */
	private final Subscriber0 subscriber;
	
	
	public Subscription0(TopicMatcher matcher, Subscriber0 subscriber) {
		super(matcher, subscriber);
		this.subscriber = subscriber;
	}
	

	public Subscriber0 getSubscriber() {
		return subscriber;
	}

}
