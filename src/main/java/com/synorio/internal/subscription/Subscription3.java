/*
 * Holds a three-argument Subscriber3 with its topic matcher. The same object goes to the base
 * class for reachability, and this typed field hands it back uncast.
 */
package com.synorio.internal.subscription;

import com.synorio.subscriber.Subscriber3;
import com.synorio.topic.TopicMatcher;

public class Subscription3<R, T1, T2, T3> extends Subscription {

	private final Subscriber3<R, T1, T2, T3> subscriber;
	
	
	public Subscription3(TopicMatcher matcher, Subscriber3<R, T1, T2, T3> subscriber) {
		super(matcher, subscriber);
		this.subscriber = subscriber;
	}
	

	public Subscriber3<R, T1, T2, T3> getSubscriber() {
		return subscriber;
	}

}
