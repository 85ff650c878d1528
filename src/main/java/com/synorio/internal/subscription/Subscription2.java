/*
 * Holds a two-argument Subscriber2 with its topic matcher. The base class stores the same object
 * as Object, while this field keeps R, T1 and T2.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber2;
import com.synorio.topic.TopicMatcher;

public class Subscription2<R, T1, T2> extends Subscription {

	private final Subscriber2<R, T1, T2> subscriber;
	
	
	public Subscription2(TopicMatcher matcher, Subscriber2<R, T1, T2> subscriber) {
		super(matcher, subscriber);
		this.subscriber = subscriber;
	}
	

	public Subscriber2<R, T1, T2> getSubscriber() {
		return subscriber;
	}

}
