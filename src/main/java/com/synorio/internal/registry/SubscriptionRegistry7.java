/*
 * Keeps the subscriptions for seven-parameter requests and, given a request, yields those whose
 * topic matcher accepts its topic and whose subscriber's types fit the request's response and
 * parameter types. A master list holds every subscription, and a map caches, per topic already
 * looked up, the subscriptions whose matcher accepts that topic. getSubscriptions fills a topic's
 * cached list from the master list on its first lookup. addSubscription and removeSubscriber
 * change the master list and each cached list, and like that fill they hold the registry's
 * monitor, so no cached list misses a change. Type checks run per subscription in the filter of
 * the iterator handed back.
 */
package com.synorio.internal.registry;

import com.synorio.internal.Extensions;
import com.synorio.internal.FilterIterator;
import com.synorio.internal.Ref;
import com.synorio.internal.subscription.Subscription7;
import com.synorio.request.Request7;
import com.synorio.subscriber.Subscriber7;
import com.synorio.topic.Topic;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of subscriptions for a given type of request (event/action).
 * Subscriptions for event are filtered by topic and parameter/response types.
 * 
 * Map of topic to list subscriptions is maintained to efficiently filter
 * subscriptions registered for exact topic or for a topic pattern.
 */
public final class SubscriptionRegistry7<R, T1, T2, T3, T4, T5, T6, T7> {

    /**
     * Master list of every registered subscription; each topic's cached list is built from it, so
     * a subscription not here never reaches a topic looked up later.
     */
    private final RequestSubscriptionList7<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>> subscriptions = new RequestSubscriptionList7<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>>();

    /**
     * Keyed by the exact topic of earlier lookups; each list holds the subscriptions whose matcher
     * accepted that key when the list was built or when they were added after.
     */
    private final ConcurrentHashMap<Topic, RequestSubscriptionList7<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>>> mappedSubscriptions = new ConcurrentHashMap<Topic, RequestSubscriptionList7<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>>>();

    public SubscriptionRegistry7() {
    }

    /**
     * A topic that is not cached yet receives this subscription when its list is built from the
     * master list; duplicates are not checked, so adding one subscription twice keeps two entries.
     */
    public synchronized void addSubscription(final Subscription7<R, T1, T2, T3, T4, T5, T6, T7> requestSubscription) {
        subscriptions.add(requestSubscription);

        for (final Map.Entry<Topic, RequestSubscriptionList7<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>>> entry : mappedSubscriptions.entrySet()) {
            if (requestSubscription.getTopicMatcher().matches(entry.getKey())) {
                entry.getValue().add(requestSubscription);
            }
        }
    }

    /**
     * Removing inside the loop works because the loop walks a copy-on-write snapshot; every
     * subscription of an equal subscriber is dropped from the master list and from each cached
     * list its matcher accepts.
     */
    public synchronized void removeSubscriber(final Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> subscriber) {
        for (final Subscription7<R, T1, T2, T3, T4, T5, T6, T7> subscription : subscriptions) {
            if (subscription.getSubscriber().equals(subscriber)) {
                subscriptions.remove(subscription);
                for (final Map.Entry<Topic, RequestSubscriptionList7<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>>> entry : mappedSubscriptions.entrySet()) {
                    if (subscription.getTopicMatcher().matches(entry.getKey())) {
                        entry.getValue().remove(subscription);
                    }
                }
            }
        }
    }

    public Iterator<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>> getSubscriptions(final Request7<R, T1, T2, T3, T4, T5, T6, T7> event) {
        final Topic topic = event.getTopic();

        // When the topic's list already exists, the lookup takes no lock.
        RequestSubscriptionList7<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>> subscriptionList = mappedSubscriptions.get(topic);
        // The first lookup of a topic builds its list under the lock that add and remove take, so
        // neither falls between the snapshot and the put.
        if (subscriptionList == null) synchronized (this) {
            subscriptionList = new RequestSubscriptionList7<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>>();

            for (final Subscription7<R, T1, T2, T3, T4, T5, T6, T7> subscription : subscriptions) {
                if (subscription.getTopicMatcher().matches(topic)) {
                    subscriptionList.add(subscription);
                }
            }

            // Two threads that both missed the cache build lists one after another under the lock;
            // putIfAbsent keeps the first, and the later thread switches to it so all callers
            // share a single list.
            final RequestSubscriptionList7<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>> old = mappedSubscriptions.putIfAbsent(topic, subscriptionList);
            if (old != null) { //other thread created new list
                subscriptionList = old;
            }
        }

        return new FilterIterator<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>, Subscription7<R, T1, T2, T3, T4, T5, T6, T7>>(subscriptionList.iterator()) {
            // If isRequest() is true, the response check runs first with the event's type as first
            // argument, the reverse of the seven parameter checks, which pass the subscriber's
            // type first; if false, only parameters matter. Returns null when any check fails.
            @Override
            protected Subscription7<R, T1, T2, T3, T4, T5, T6, T7> filter(final Subscription7<R, T1, T2, T3, T4, T5, T6, T7> subscription) {
                final boolean matches = (event.isRequest()
                        && !Extensions.TypeEx.isAssignableFrom(event.getResponseType(), subscription.getSubscriber().getResponseType())
                        ? false
                        : Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType1(), event.getParamType1()) &&
                        Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType2(), event.getParamType2()) &&
                        Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType3(), event.getParamType3()) &&
                        Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType4(), event.getParamType4()) &&
                        Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType5(), event.getParamType5()) &&
                        Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType6(), event.getParamType6()) &&
                        Extensions.TypeEx.isAssignableFrom(subscription.getSubscriber().getParamType7(), event.getParamType7()));
                return matches ? subscription : null;
            }
        };
    }

    /**
     * Copy-on-write list that stores each subscription via the Ref produced by its own
     * reachability; Refs whose get() yields null are pruned as iteration reaches them.
     */
    private final static class RequestSubscriptionList7<T extends Subscription7<?, ?, ?, ?, ?, ?, ?, ?>> implements Iterable<T> {

        private final CopyOnWriteArrayList<Ref<T>> subscriptions;

        public RequestSubscriptionList7() {
            this.subscriptions = new CopyOnWriteArrayList<Ref<T>>();
        }

        @SuppressWarnings("unchecked")
        public boolean add(final T subscription) {
            return subscriptions.add(subscription.getReachability().wrap(subscription));
        }

        public boolean isEmpty() {
            return subscriptions.isEmpty();
        }

        public int size() {
            return subscriptions.size();
        }

        /**
         * A Ref yielding null is removed from the backing list and passed on as null; the
         * iteration is not disturbed, since a copy-on-write iterator keeps its snapshot.
         */
        @Override
        public Iterator<T> iterator() {
            return new FilterIterator<T, Ref<T>>(subscriptions.iterator()) {
                @Override
                protected T filter(final Ref<T> ref) {
                    final T next = ref.get();
                    if (next == null) {
                        RequestSubscriptionList7.this.subscriptions.remove(ref);
                    }
                    return next;
                }
            };
        }

        /**
         * Drops every Ref whose referent equals the subscription, so duplicate entries all go; a
         * Ref already yielding null never matches.
         */
        public void remove(final T subscription) {
            for (final Ref<T> ref : subscriptions) {
                if (subscription.equals(ref.get())) {
                    subscriptions.remove(ref);
                }
            }
        }
    }
}
