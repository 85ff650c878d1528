/*
 * Holds a one-argument Subscriber1 with its topic matcher, and the typed field returns it with R
 * and T1 intact.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber1;
import com.synorio.topic.TopicMatcher;

public class Subscription1<R, T1> extends Subscription {

	private final Subscriber1<R, T1> subscriber;
	
	
	public Subscription1(TopicMatcher matcher, Subscriber1<R, T1> subscriber) {
		super(matcher, subscriber);
		this.subscriber = subscriber;
	}
	

	public Subscriber1<R, T1> getSubscriber() {
		return subscriber;
	}

}
