/*
 * Holds a six-argument Subscriber6 with its topic matcher.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber6;
import com.synorio.topic.TopicMatcher;

public class Subscription6<R, T1, T2, T3, T4, T5, T6> extends Subscription {

	private final Subscriber6<R, T1, T2, T3, T4, T5, T6> subscriber;
	
	
	public Subscription6(
			TopicMatcher matcher,
			Subscriber6<R, T1, T2, T3, T4, T5, T6> subscriber) {
		super(matcher, subscriber);
		// This is the same instance the base class keeps as Object, stored again so getSubscriber
		// returns it with R and T1 through T6 without a cast.
		this.subscriber = subscriber;
	}
	

	public Subscriber6<R, T1, T2, T3, T4, T5, T6> getSubscriber() {
		return subscriber;
	}

}
