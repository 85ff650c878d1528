/*
 * Stores the subscriptions for nine-parameter requests and selects the ones a given request should
 * reach. A master list holds every subscription, and a map from topic to list caches, per topic,
 * the subscriptions whose topic matcher accepts it; each cached list is built on the first lookup
 * of its topic. Adding a subscription or removing a subscriber runs under the registry's lock and
 * changes the master list together with every cached list whose topic the subscription's matcher
 * accepts. Lookups read the cache without locking and then filter out subscriptions whose response
 * or parameter types do not fit the request.
 */
package com.synorio.internal.registry;

import com.synorio.internal.Extensions;
import com.synorio.internal.FilterIterator;
import com.synorio.internal.Ref;
import com.synorio.internal.subscription.Subscription9;
import com.synorio.request.Request9;
import com.synorio.subscriber.Subscriber9;
import com.synorio.topic.Topic;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SubscriptionRegistry9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> {

	/**
	 * Holds every subscription regardless of topic; new per-topic lists are filled from it.
	 */
	private final RequestSubscriptionList9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscriptions = new RequestSubscriptionList9<>();
	/**
	 * Per-topic cache of matching subscriptions; a topic is added on its first lookup and stays,
	 * as nothing here removes it.
	 */
	private final ConcurrentHashMap<Topic, RequestSubscriptionList9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> mappedSubscriptions = new ConcurrentHashMap<>();

	public synchronized void addSubscription(Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscription) {
		subscriptions.add(subscription);
		// Topics not yet cached are skipped on purpose, because their lists are built later from
		// the master list, which already holds the new subscription.
		for (Map.Entry<Topic, RequestSubscriptionList9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> entry : mappedSubscriptions.entrySet()) {
			if (subscription.getTopicMatcher().matches(entry.getKey())) {
				entry.getValue().add(subscription);
			}
		}
	}

	public synchronized void removeSubscriber(Subscriber9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscriber) {
		// Iteration runs over a copy-on-write snapshot, so removal inside the loop is allowed, and
		// all subscriptions belonging to this subscriber are removed.
		for (Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscription : subscriptions) {
			if (subscription.getSubscriber().equals(subscriber)) {
				subscriptions.remove(subscription);
				for (Map.Entry<Topic, RequestSubscriptionList9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> entry : mappedSubscriptions.entrySet()) {
					if (subscription.getTopicMatcher().matches(entry.getKey())) {
						entry.getValue().remove(subscription);
					}
				}
			}
		}
	}

	public Iterator<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> getSubscriptions(
			final Request9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> event) {

		final Topic topic = event.getTopic();
		// Known topics take this path and never touch the lock.
		RequestSubscriptionList9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscriptionList = mappedSubscriptions.get(topic);
		// The first lookup of a topic builds its list under the lock that add and remove take, so
		// neither falls between the snapshot and the put.
		if (subscriptionList == null) synchronized (this) {
			subscriptionList = new RequestSubscriptionList9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>();
			for (Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscription : subscriptions) {
				if (subscription.getTopicMatcher().matches(topic)) {
					subscriptionList.add(subscription);
				}
			}
			// When a list for this topic was stored first by another thread, that one wins and is
			// returned, so each topic keeps a single shared list.
			RequestSubscriptionList9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> old = mappedSubscriptions.putIfAbsent(topic,
					subscriptionList);
			if (old != null) {
				subscriptionList = old;
			}
		}

		return new FilterIterator<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>, Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>>(
				subscriptionList.iterator()) {

			@Override
			protected Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> filter(
					Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscription) {
				// Yields null if the request expects a response and its response type is not
				// assignable from the subscriber's, or if any of the nine subscriber parameter
				// types is not assignable from the matching request parameter type; otherwise
				// yields the subscription. The checks stop at the first mismatch.
				return (event.isRequest() && !Extensions.TypeEx.isAssignableFrom(event.getResponseType(), subscription.getSubscriber()
						.getResponseType())) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType1(), event.getParamType1()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType2(), event.getParamType2()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType3(), event.getParamType3()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType4(), event.getParamType4()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType5(), event.getParamType5()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType6(), event.getParamType6()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType7(), event.getParamType7()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType8(), event.getParamType8()) ||
						!Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType9(), event.getParamType9()) ?
						null :
						subscription;
			}
		};
	}

	/**
	 * Subscriptions kept behind Ref wrappers, so an entry's target may read back as null;
	 * iteration drops such entries as it meets them.
	 */
	private final static class RequestSubscriptionList9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> implements Iterable<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> {

		private final CopyOnWriteArrayList<Ref<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>>> subscriptions = new CopyOnWriteArrayList<>();

		public boolean add(Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscription) {
			// Which Ref wraps the subscription is decided by the subscription's reachability.
			return subscriptions.add(subscription.getReachability().wrap(subscription));
		}

		public boolean isEmpty() {
			return subscriptions.isEmpty();
		}

		/**
		 * Includes cleared Refs that no iteration has dropped yet, so it can exceed the number of
		 * live subscriptions.
		 */
		public int size() {
			return subscriptions.size();
		}

		@Override
		public Iterator<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> iterator() {
			return new FilterIterator<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>, Ref<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>>>(
					subscriptions.iterator()) {

				@Override
				protected Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> filter(
						Ref<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> ref) {
					// When the target is gone, the Ref is taken out of the backing list and null
					// is returned in its place.
					Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> next = ref.get();
					if (next == null) {
						subscriptions.remove(ref);
					}

					return next;
				}
			};
		}

		public void remove(Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscription) {
			for (Ref<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> ref : subscriptions) {
				// Every Ref pointing at an equal subscription is removed, duplicates included; a
				// cleared Ref never matches, because equals then receives null.
				if (subscription.equals(ref.get())) {
					subscriptions.remove(ref);
				}
			}
		}
	}
}
