/*
 * Holds a four-argument Subscriber4 with its topic matcher. It passes the subscriber to the base
 * class for reachability and keeps a typed reference for getSubscriber.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber4;
import com.synorio.topic.TopicMatcher;

public class Subscription4<R, T1, T2, T3, T4> extends Subscription {

	private final Subscriber4<R, T1, T2, T3, T4> subscriber;
	
	
	public Subscription4(TopicMatcher matcher, Subscriber4<R, T1, T2, T3, T4> subscriber) {
		super(matcher, subscriber);
		this.subscriber = subscriber;
	}
	

	public Subscriber4<R, T1, T2, T3, T4> getSubscriber() {
		return subscriber;
	}

}
