/*
 * Keeps every subscription in a master list and, for each topic already looked up, a cached list
 * of the subscriptions whose topic matcher accepts that topic. addSubscription and
 * removeSubscriber update the master list and the matching cached lists together under the
 * instance lock. getSubscriptions reads the cache without locking and builds a topic's list only
 * on that topic's first lookup. Lists hold each subscription through the Ref its reachability
 * makes, and iterating a list prunes refs whose target is gone. For requests, the returned
 * iterator also filters out subscriptions whose subscriber's response type fails the check against
 * the request's.
 */
package com.synorio.internal.registry;

import com.synorio.internal.Extensions;
import com.synorio.internal.FilterIterator;
import com.synorio.internal.Ref;
import com.synorio.internal.subscription.Subscription0;
import com.synorio.request.Request0;
import com.synorio.subscriber.Subscriber0;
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
 */
public final class SubscriptionRegistry0<R> {

	private final RequestSubscriptionList0<R> subscriptions = new RequestSubscriptionList0<R>();
	/**
	 * Each cached list must hold exactly the master entries whose matcher accepts its key; add and
	 * remove keep that true.
	 */
	private final ConcurrentHashMap<Topic, RequestSubscriptionList0<R>> mappedSubscriptions = new ConcurrentHashMap<Topic, RequestSubscriptionList0<R>>();

	public synchronized void addSubscription(Subscription0<R> subscription) {
		this.subscriptions.add(subscription);
		// Topics not cached yet pick this subscription up when their list is first built.
		for (final Map.Entry<Topic, RequestSubscriptionList0<R>> entry : this.mappedSubscriptions.entrySet())
			if (subscription.getTopicMatcher().matches(entry.getKey()))
				entry.getValue().add(subscription);
	}

	public synchronized void removeSubscriber(Subscriber0<R> subscriber) {
		// The list iterates a copy-on-write snapshot, so removing inside the loop is allowed, and
		// every subscription of this subscriber goes, not only the first.
		for (final Subscription0<R> subscription : this.subscriptions)
			if (subscription.getSubscriber().equals(subscriber)) {
				this.subscriptions.remove(subscription);
				// Only lists whose topic this matcher accepts can hold the subscription.
				for (final Map.Entry<Topic, RequestSubscriptionList0<R>> entry : this.mappedSubscriptions.entrySet())
					if (subscription.getTopicMatcher().matches(entry.getKey()))
						entry.getValue().remove(subscription);
			}
	}

	public Iterator<Subscription0<R>> getSubscriptions(final Request0<R> event) {
		final Topic topic = event.getTopic();
		// Once a topic is cached, lookups take no lock.
		RequestSubscriptionList0<R> subscriptionList = this.mappedSubscriptions.get(topic);
		// The first lookup of a topic builds its list under the lock that add and remove take, so
		// neither falls between the snapshot and the put.
		if (subscriptionList == null) synchronized (this) {
			subscriptionList = new RequestSubscriptionList0<R>();
			for (final Subscription0<R> subscription : this.subscriptions)
				if (subscription.getTopicMatcher().matches(topic))
					subscriptionList.add(subscription);
			final RequestSubscriptionList0<R> old = this.mappedSubscriptions.putIfAbsent(topic, subscriptionList);
			// Non-null only when another thread built this topic after our unlocked get; our list
			// is then dropped so every caller shares one list per topic.
			if (old != null)
				subscriptionList = old;
		}

		return new FilterIterator<Subscription0<R>, Subscription0<R>>(subscriptionList.iterator()) {
			@Override
			protected Subscription0<R> filter(Subscription0<R> subscription) {
				// skip subscribers whose response type doesn't fit the request
				if (event.isRequest() && !Extensions.TypeEx.isAssignableFrom(event.getResponseType(),
						subscription.getSubscriber().getResponseType()))
					return null;
				return subscription;
			}
		};
	}

	private final static class RequestSubscriptionList0<R> implements Iterable<Subscription0<R>> {
		private final CopyOnWriteArrayList<Ref<Subscription0<R>>> subscriptions = new CopyOnWriteArrayList<Ref<Subscription0<R>>>();

		public boolean add(Subscription0<R> subscription) {
			return this.subscriptions.add(subscription.getReachability().wrap(subscription));
		}

		public boolean isEmpty() {
			return this.subscriptions.isEmpty();
		}

		public int size() {
			// Counts cleared refs that no iterator has pruned yet.
			return this.subscriptions.size();
		}

		@Override
		public Iterator<Subscription0<R>> iterator() {
			return new FilterIterator<Subscription0<R>, Ref<Subscription0<R>>>(this.subscriptions.iterator()) {
				@Override
				protected Subscription0<R> filter(Ref<Subscription0<R>> ref) {
					// A null target is pruned from the live list while this iterator carries on
					// over its snapshot.
					final Subscription0<R> next = ref.get();
					if (next == null)
						RequestSubscriptionList0.this.subscriptions.remove(ref);
					return next;
				}
			};
		}

		public void remove(Subscription0<R> subscription) {
			for (final Ref<Subscription0<R>> ref : this.subscriptions)
				if (subscription.equals(ref.get()))
					this.subscriptions.remove(ref);
		}
	}
}
