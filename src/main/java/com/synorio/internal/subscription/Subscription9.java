/*
 * Holds a nine-argument Subscriber9 with its topic matcher.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber9;
import com.synorio.topic.TopicMatcher;

public class Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> extends Subscription {

	private final Subscriber9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscriber;
	
	
	public Subscription9(
			TopicMatcher matcher,
			Subscriber9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscriber) {
		super(matcher, subscriber);
		// The base class stores this instance as Object for reachability and toString, and this
		// field keeps R and T1 through T9 so getSubscriber needs no cast.
		this.subscriber = subscriber;
	}
	

	public Subscriber9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> getSubscriber() {
		return subscriber;
	}

}
