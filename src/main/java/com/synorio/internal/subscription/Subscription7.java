/*
 * Holds a seven-argument Subscriber7 with its topic matcher.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber7;
import com.synorio.topic.TopicMatcher;

public class Subscription7<R, T1, T2, T3, T4, T5, T6, T7> extends Subscription {

	private final Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> subscriber;
	
	
	public Subscription7(
			TopicMatcher matcher,
			Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> subscriber) {
		super(matcher, subscriber);
		// The base class keeps this instance untyped for its reachability and toString, while this
		// field preserves R and T1 through T7 for getSubscriber.
		this.subscriber = subscriber;
	}
	

	public Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> getSubscriber() {
		return subscriber;
	}

}
