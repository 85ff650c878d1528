/*
 * Pairs a topic matcher with a subscriber object. It fixes the subscriber's reachability at
 * construction and reports that value as this subscription's own reachability.
 */
package com.synorio.internal.subscription;

import com.synorio.internal.Reachability;
import com.synorio.internal.Referencable;
import com.synorio.topic.TopicMatcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Subscription implements Referencable {

	final Logger log = LoggerFactory.getLogger(Subscription.class);	
	
	private final TopicMatcher matcher;
	
	
	private final Object subscriber;

	
	private final Reachability reachability;
	
	
	public Subscription(TopicMatcher matcher, Object subscriber) {
		this.matcher = matcher;
		this.subscriber = subscriber;
		// A Referencable subscriber supplies its own reachability, and any other subscriber is
		// judged by its runtime class. A null subscriber therefore fails here with
		// NullPointerException.
		reachability = (subscriber instanceof Referencable)
				? ((Referencable) subscriber).getReachability()
				: Reachability.of(subscriber.getClass());
	}


	public TopicMatcher getTopicMatcher() {
		return matcher;
	}


	@Override
	public Reachability getReachability() {
		return reachability;
	}
	

	@Override
	public String toString() {
		return String.format("matcher=%s\nsubscriber=%s", matcher, subscriber);
	}	
	
}
