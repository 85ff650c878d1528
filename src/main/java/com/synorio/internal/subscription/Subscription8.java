/*
 * Holds an eight-argument Subscriber8 with its topic matcher.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber8;
import com.synorio.topic.TopicMatcher;

public class Subscription8<R, T1, T2, T3, T4, T5, T6, T7, T8> extends Subscription {

	private final Subscriber8<R, T1, T2, T3, T4, T5, T6, T7, T8> subscriber;
	
	
	public Subscription8(
			TopicMatcher matcher,
			Subscriber8<R, T1, T2, T3, T4, T5, T6, T7, T8> subscriber) {
		super(matcher, subscriber);
		// The base class sees only an Object for reachability and toString, so this field keeps
		// the instance with R and T1 through T8 for getSubscriber.
		this.subscriber = subscriber;
	}
	

	public Subscriber8<R, T1, T2, T3, T4, T5, T6, T7, T8> getSubscriber() {
		return subscriber;
	}

}
