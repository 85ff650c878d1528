/*
 * Stores subscriptions for three-parameter events in a master list and keeps, for each topic
 * already looked up, a list of those whose topic matcher accepts the topic. addSubscription and
 * removeSubscriber hold the instance lock and change the master list and the matching cached lists
 * in the same step. getSubscriptions uses the cached list without locking, builds it under the
 * lock on a topic's first lookup, and returns an iterator that type-checks each subscription
 * lazily. The response check applies to requests only; the three parameter checks apply to every
 * event. Subscriptions are kept in Refs from their reachability, and cleared refs are pruned when
 * a list is iterated.
 */
package com.synorio.internal.registry;

import com.synorio.internal.Extensions;
import com.synorio.internal.FilterIterator;
import com.synorio.internal.Ref;
import com.synorio.internal.subscription.Subscription3;
import com.synorio.request.Request3;
import com.synorio.subscriber.Subscriber3;
import com.synorio.topic.Topic;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Concurrent registry of subscriptions, with matching subscriptions cached per topic.
 * 
 * @param <R>
 *            Response type
 * @param <T1>
 *            Parameter type 1
 * @param <T2>
 *            Parameter type 2
 * @param <T3>
 *            Parameter type 3
 */
public final class SubscriptionRegistry3<R, T1, T2, T3> {

	/**
	 * Source for every per-topic list, so a topic looked up late still sees all earlier
	 * subscriptions.
	 */
	private final RequestSubscriptionList3<R, T1, T2, T3> subscriptions = new RequestSubscriptionList3<R, T1, T2, T3>();
	/**
	 * Maps each topic looked up so far to its matching subscriptions; nothing in this class
	 * removes a key.
	 */
	private final ConcurrentHashMap<Topic, RequestSubscriptionList3<R, T1, T2, T3>> mappedSubscriptions = new ConcurrentHashMap<Topic, RequestSubscriptionList3<R, T1, T2, T3>>();

	public synchronized void addSubscription(Subscription3<R, T1, T2, T3> subscription) {
		this.subscriptions.add(subscription);
		// Only already cached topics are updated; others pick the subscription up when first
		// built.
		for (final Map.Entry<Topic, RequestSubscriptionList3<R, T1, T2, T3>> entry : this.mappedSubscriptions.entrySet())
			if (subscription.getTopicMatcher().matches(entry.getKey()))
				entry.getValue().add(subscription);
	}

	public synchronized void removeSubscriber(Subscriber3<R, T1, T2, T3> subscriber) {
		// Removing from the list during this loop is allowed, since the copy-on-write list
		// iterates a snapshot; every subscription of the subscriber is removed.
		for (final Subscription3<R, T1, T2, T3> subscription : this.subscriptions)
			if (subscription.getSubscriber().equals(subscriber)) {
				this.subscriptions.remove(subscription);
				// Lists for topics this matcher rejects never held the subscription, so only
				// matching ones are touched.
				for (final Map.Entry<Topic, RequestSubscriptionList3<R, T1, T2, T3>> entry : this.mappedSubscriptions
						.entrySet())
					if (subscription.getTopicMatcher().matches(entry.getKey()))
						entry.getValue().remove(subscription);
			}
	}

	public Iterator<Subscription3<R, T1, T2, T3>> getSubscriptions(final Request3<R, T1, T2, T3> event) {
		final Topic topic = event.getTopic();
		// No lock on this path once the topic has been cached.
		RequestSubscriptionList3<R, T1, T2, T3> subscriptionList = this.mappedSubscriptions.get(topic);
		// The first lookup of a topic builds its list under the lock that add and remove take, so
		// neither falls between the snapshot and the put.
		if (subscriptionList == null) synchronized (this) {
			subscriptionList = new RequestSubscriptionList3<R, T1, T2, T3>();
			for (final Subscription3<R, T1, T2, T3> subscription : this.subscriptions)
				if (subscription.getTopicMatcher().matches(topic))
					subscriptionList.add(subscription);
			final RequestSubscriptionList3<R, T1, T2, T3> old = this.mappedSubscriptions
					.putIfAbsent(topic, subscriptionList);
			// If another thread cached this topic between our unlocked get and the lock, its list
			// is kept and ours discarded, so callers share one list.
			if (old != null)
				subscriptionList = old;
		}

		// The types are checked per element as the caller iterates, so the cached list holds every
		// topic match whatever the request types.
		return new FilterIterator<Subscription3<R, T1, T2, T3>, Subscription3<R, T1, T2, T3>>(
				subscriptionList.iterator()) {
			// && binds tighter than ||, so isRequest guards only the response check; for any
			// event, one rejected parameter among the three makes the result null, e.g. parameters
			// one and two fit but three fails.
			@Override
			protected Subscription3<R, T1, T2, T3> filter(Subscription3<R, T1, T2, T3> subscription) {
				// skip subscribers whose response or parameter types don't fit the request
				if (event.isRequest() && !Extensions.TypeEx.isAssignableFrom(event.getResponseType(),
						subscription.getSubscriber().getResponseType()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType1(),
								event.getParamType1())
						|| !Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType2(),
								event.getParamType2())
						|| !Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType3(),
								event.getParamType3()))
					return null;
				return subscription;
			}
		};
	}

	private final static class RequestSubscriptionList3<R, T1, T2, T3> implements
			Iterable<Subscription3<R, T1, T2, T3>> {
		private final CopyOnWriteArrayList<Ref<Subscription3<R, T1, T2, T3>>> subscriptions = new CopyOnWriteArrayList<Ref<Subscription3<R, T1, T2, T3>>>();

		public boolean add(Subscription3<R, T1, T2, T3> subscription) {
			return this.subscriptions.add(subscription.getReachability().wrap(subscription));
		}

		public boolean isEmpty() {
			return this.subscriptions.isEmpty();
		}

		public int size() {
			// Includes cleared refs that no iterator has pruned yet.
			return this.subscriptions.size();
		}

		@Override
		public Iterator<Subscription3<R, T1, T2, T3>> iterator() {
			return new FilterIterator<Subscription3<R, T1, T2, T3>, Ref<Subscription3<R, T1, T2, T3>>>(
					this.subscriptions.iterator()) {
				@Override
				protected Subscription3<R, T1, T2, T3> filter(Ref<Subscription3<R, T1, T2, T3>> ref) {
					// A cleared ref is removed from the live list here while this iterator
					// continues over its snapshot.
					final Subscription3<R, T1, T2, T3> next = ref.get();
					if (next == null)
						RequestSubscriptionList3.this.subscriptions.remove(ref);
					return next;
				}
			};
		}

		public void remove(Subscription3<R, T1, T2, T3> subscription) {
			// Cleared refs yield null, which never equals the subscription, so only live matching
			// entries are removed.
			for (final Ref<Subscription3<R, T1, T2, T3>> ref : this.subscriptions)
				if (subscription.equals(ref.get()))
					this.subscriptions.remove(ref);
		}
	}
}
