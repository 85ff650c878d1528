/*
 * Holds a five-argument Subscriber5 with its topic matcher.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber5;
import com.synorio.topic.TopicMatcher;

public class Subscription5<R, T1, T2, T3, T4, T5> extends Subscription {

	private final Subscriber5<R, T1, T2, T3, T4, T5> subscriber;
	
	
	public Subscription5(TopicMatcher matcher, Subscriber5<R, T1, T2, T3, T4, T5> subscriber) {
		super(matcher, subscriber);
		// The base class already stores this object untyped, so this field exists to keep all six
		// type parameters for getSubscriber.
		this.subscriber = subscriber;
	}
	

	public Subscriber5<R, T1, T2, T3, T4, T5> getSubscriber() {
		return subscriber;
	}

}
