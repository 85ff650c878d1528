/*
 * Holds subscriptions for single-parameter events in a master list plus a lazily built list per
 * looked-up topic of the subscriptions whose matcher accepts it. Adding and removing happen under
 * the instance lock and touch the master list and every cached list whose topic matches.
 * getSubscriptions takes the lock only to build a missing topic list, then filters per element:
 * for a request the response types are checked, and for every event the parameter type. Lists keep
 * subscriptions wrapped in the Ref from each subscription's reachability and prune cleared refs as
 * they are iterated.
 */
package com.synorio.internal.registry;

import com.synorio.internal.Extensions;
import com.synorio.internal.FilterIterator;
import com.synorio.internal.Ref;
import com.synorio.internal.subscription.Subscription1;
import com.synorio.request.Request1;
import com.synorio.subscriber.Subscriber1;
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
 */
public final class SubscriptionRegistry1<R, T1> {

	private final RequestSubscriptionList1<R, T1> subscriptions = new RequestSubscriptionList1<R, T1>();
	/**
	 * A key appears on the first lookup of its topic; its list then mirrors the master entries
	 * whose matcher accepts it.
	 */
	private final ConcurrentHashMap<Topic, RequestSubscriptionList1<R, T1>> mappedSubscriptions = new ConcurrentHashMap<Topic, RequestSubscriptionList1<R, T1>>();

	public synchronized void addSubscription(Subscription1<R, T1> subscription) {
		this.subscriptions.add(subscription);
		// Topics cached later get this subscription when their list is built from the master list.
		for (final Map.Entry<Topic, RequestSubscriptionList1<R, T1>> entry : this.mappedSubscriptions.entrySet())
			if (subscription.getTopicMatcher().matches(entry.getKey()))
				entry.getValue().add(subscription);
	}

	public synchronized void removeSubscriber(Subscriber1<R, T1> subscriber) {
		// Removing during this loop is allowed because the copy-on-write list iterates a snapshot;
		// all subscriptions of the subscriber are removed.
		for (final Subscription1<R, T1> subscription : this.subscriptions)
			if (subscription.getSubscriber().equals(subscriber)) {
				this.subscriptions.remove(subscription);
				// A cached list only holds the subscription if this matcher accepts its topic.
				for (final Map.Entry<Topic, RequestSubscriptionList1<R, T1>> entry : this.mappedSubscriptions.entrySet())
					if (subscription.getTopicMatcher().matches(entry.getKey()))
						entry.getValue().remove(subscription);
			}
	}

	public Iterator<Subscription1<R, T1>> getSubscriptions(final Request1<R, T1> event) {
		final Topic topic = event.getTopic();
		RequestSubscriptionList1<R, T1> subscriptionList = this.mappedSubscriptions.get(topic);
		// The first lookup of a topic builds its list under the lock that add and remove take, so
		// neither falls between the snapshot and the put.
		if (subscriptionList == null) synchronized (this) {
			subscriptionList = new RequestSubscriptionList1<R, T1>();
			for (final Subscription1<R, T1> subscription : this.subscriptions)
				if (subscription.getTopicMatcher().matches(topic))
					subscriptionList.add(subscription);
			final RequestSubscriptionList1<R, T1> old = this.mappedSubscriptions.putIfAbsent(topic, subscriptionList);
			// Inside the lock this is non-null only if another thread cached the topic after our
			// unlocked get; its list is kept and ours discarded.
			if (old != null)
				subscriptionList = old;
		}

		return new FilterIterator<Subscription1<R, T1>, Subscription1<R, T1>>(subscriptionList.iterator()) {
			// && binds tighter than ||, so isRequest gates only the response check: a non-request
			// event whose first parameter type fails the subscriber's check gets null, while one
			// with mismatched response types but a fitting parameter is kept.
			@Override
			protected Subscription1<R, T1> filter(Subscription1<R, T1> subscription) {
				// skip subscribers whose response or parameter types don't fit the request
				if (event.isRequest() && !Extensions.TypeEx.isAssignableFrom(event.getResponseType(),
						subscription.getSubscriber().getResponseType()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType1(),
								event.getParamType1()))
					return null;
				return subscription;
			}
		};
	}

	private final static class RequestSubscriptionList1<R, T1> implements Iterable<Subscription1<R, T1>> {
		private final CopyOnWriteArrayList<Ref<Subscription1<R, T1>>> subscriptions = new CopyOnWriteArrayList<Ref<Subscription1<R, T1>>>();

		public boolean add(Subscription1<R, T1> subscription) {
			return this.subscriptions.add(subscription.getReachability().wrap(subscription));
		}

		public boolean isEmpty() {
			return this.subscriptions.isEmpty();
		}

		public int size() {
			return this.subscriptions.size();
		}

		@Override
		public Iterator<Subscription1<R, T1>> iterator() {
			return new FilterIterator<Subscription1<R, T1>, Ref<Subscription1<R, T1>>>(this.subscriptions.iterator()) {
				@Override
				protected Subscription1<R, T1> filter(Ref<Subscription1<R, T1>> ref) {
					// A cleared ref is removed from the live list here, while this iterator keeps
					// going over its snapshot.
					final Subscription1<R, T1> next = ref.get();
					if (next == null)
						RequestSubscriptionList1.this.subscriptions.remove(ref);
					return next;
				}
			};
		}

		public void remove(Subscription1<R, T1> subscription) {
			// Cleared refs give null, which never equals the subscription, so they are left for
			// the iterator to prune.
			for (final Ref<Subscription1<R, T1>> ref : this.subscriptions)
				if (subscription.equals(ref.get()))
					this.subscriptions.remove(ref);
		}
	}
}
