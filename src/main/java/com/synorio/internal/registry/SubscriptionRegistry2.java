/*
 * Tracks subscriptions for two-parameter events in a master list and in per-topic lists that are
 * built on the first lookup of a topic and then kept in step by later adds and removals. Both
 * mutators hold the instance lock and update the master list plus each cached list whose topic the
 * subscription's matcher accepts. getSubscriptions reads the topic map without a lock, builds a
 * missing list under the lock, and wraps the list iterator in a type filter. That filter checks
 * the response types for requests only, and both parameter types for every event. Stored entries
 * are Refs from each subscription's reachability; iteration drops those whose target is gone.
 */
package com.synorio.internal.registry;

import com.synorio.internal.Extensions;
import com.synorio.internal.FilterIterator;
import com.synorio.internal.Ref;
import com.synorio.internal.subscription.Subscription2;
import com.synorio.request.Request2;
import com.synorio.subscriber.Subscriber2;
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
 */
public final class SubscriptionRegistry2<R, T1, T2> {

	private final RequestSubscriptionList2<R, T1, T2> subscriptions = new RequestSubscriptionList2<R, T1, T2>();
	/**
	 * Cached lists are created by getSubscriptions and later changed only by add and remove, which
	 * keep each equal to the master entries matching its topic.
	 */
	private final ConcurrentHashMap<Topic, RequestSubscriptionList2<R, T1, T2>> mappedSubscriptions = new ConcurrentHashMap<Topic, RequestSubscriptionList2<R, T1, T2>>();

	public synchronized void addSubscription(Subscription2<R, T1, T2> subscription) {
		this.subscriptions.add(subscription);
		// A topic not yet cached needs nothing here; its list will be built from the master list.
		for (final Map.Entry<Topic, RequestSubscriptionList2<R, T1, T2>> entry : this.mappedSubscriptions.entrySet())
			if (subscription.getTopicMatcher().matches(entry.getKey()))
				entry.getValue().add(subscription);
	}

	public synchronized void removeSubscriber(Subscriber2<R, T1, T2> subscriber) {
		// The snapshot iterator of the copy-on-write list allows removal inside the loop, so every
		// subscription of this subscriber is removed.
		for (final Subscription2<R, T1, T2> subscription : this.subscriptions)
			if (subscription.getSubscriber().equals(subscriber)) {
				this.subscriptions.remove(subscription);
				// Lists for topics this matcher rejects never contained the subscription.
				for (final Map.Entry<Topic, RequestSubscriptionList2<R, T1, T2>> entry : this.mappedSubscriptions.entrySet())
					if (subscription.getTopicMatcher().matches(entry.getKey()))
						entry.getValue().remove(subscription);
			}
	}

	public Iterator<Subscription2<R, T1, T2>> getSubscriptions(final Request2<R, T1, T2> event) {
		final Topic topic = event.getTopic();
		RequestSubscriptionList2<R, T1, T2> subscriptionList = this.mappedSubscriptions.get(topic);
		// The first lookup of a topic builds its list under the lock that add and remove take, so
		// neither falls between the snapshot and the put.
		if (subscriptionList == null) synchronized (this) {
			subscriptionList = new RequestSubscriptionList2<R, T1, T2>();
			for (final Subscription2<R, T1, T2> subscription : this.subscriptions)
				if (subscription.getTopicMatcher().matches(topic))
					subscriptionList.add(subscription);
			final RequestSubscriptionList2<R, T1, T2> old = this.mappedSubscriptions
					.putIfAbsent(topic, subscriptionList);
			// Two threads can both miss the unlocked get; the second, once it holds the lock,
			// finds the first one's list here and uses it instead of its own.
			if (old != null)
				subscriptionList = old;
		}

		return new FilterIterator<Subscription2<R, T1, T2>, Subscription2<R, T1, T2>>(subscriptionList.iterator()) {
			// With && binding tighter than ||, only the response check depends on isRequest; a
			// parameter check failing on either position returns null for any event, e.g. a
			// fitting first parameter but rejected second still skips the subscription.
			@Override
			protected Subscription2<R, T1, T2> filter(Subscription2<R, T1, T2> subscription) {
				// skip subscribers whose response or parameter types don't fit the request
				if (event.isRequest() && !Extensions.TypeEx.isAssignableFrom(event.getResponseType(),
						subscription.getSubscriber().getResponseType()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType1(),
								event.getParamType1())
						|| !Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType2(),
								event.getParamType2()))
					return null;
				// Reached when all checks pass, or for a non-request event whose two parameter
				// types both pass.
				return subscription;
			}
		};
	}

	private final static class RequestSubscriptionList2<R, T1, T2> implements Iterable<Subscription2<R, T1, T2>> {
		private final CopyOnWriteArrayList<Ref<Subscription2<R, T1, T2>>> subscriptions = new CopyOnWriteArrayList<Ref<Subscription2<R, T1, T2>>>();

		public boolean add(Subscription2<R, T1, T2> subscription) {
			return this.subscriptions.add(subscription.getReachability().wrap(subscription));
		}

		public boolean isEmpty() {
			return this.subscriptions.isEmpty();
		}

		public int size() {
			return this.subscriptions.size();
		}

		@Override
		public Iterator<Subscription2<R, T1, T2>> iterator() {
			return new FilterIterator<Subscription2<R, T1, T2>, Ref<Subscription2<R, T1, T2>>>(
					this.subscriptions.iterator()) {
				@Override
				protected Subscription2<R, T1, T2> filter(Ref<Subscription2<R, T1, T2>> ref) {
					// A null target means the ref no longer holds its subscription; it is pruned
					// from the live list during iteration.
					final Subscription2<R, T1, T2> next = ref.get();
					if (next == null)
						RequestSubscriptionList2.this.subscriptions.remove(ref);
					return next;
				}
			};
		}

		public void remove(Subscription2<R, T1, T2> subscription) {
			// Scans every ref so duplicate entries of the same subscription are all removed.
			for (final Ref<Subscription2<R, T1, T2>> ref : this.subscriptions)
				if (subscription.equals(ref.get()))
					this.subscriptions.remove(ref);
		}
	}
}
