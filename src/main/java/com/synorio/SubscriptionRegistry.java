/*
 * Stores topic subscriptions in ten independent stores, one for each subscriber arity from
 * Subscriber0 to Subscriber9, and returns the ones that apply to a request of the same arity.
 * Subscribing turns a pattern into a TopicMatcher with Topics.matching, wraps matcher and
 * subscriber in the matching SubscriptionN and adds it to that arity's store, which is created on
 * first use. Unsubscribing and lookup use the same store and do nothing, or return an empty
 * iterator, until it exists. The stores share no state, and Java overload resolution on the
 * argument's static type decides which one a call reaches.
 */
package com.synorio;

import com.synorio.internal.Ensure;
import com.synorio.internal.registry.SubscriptionRegistry0;
import com.synorio.internal.registry.SubscriptionRegistry1;
import com.synorio.internal.registry.SubscriptionRegistry2;
import com.synorio.internal.registry.SubscriptionRegistry3;
import com.synorio.internal.registry.SubscriptionRegistry4;
import com.synorio.internal.registry.SubscriptionRegistry5;
import com.synorio.internal.registry.SubscriptionRegistry6;
import com.synorio.internal.registry.SubscriptionRegistry7;
import com.synorio.internal.registry.SubscriptionRegistry8;
import com.synorio.internal.registry.SubscriptionRegistry9;
import com.synorio.internal.subscription.Subscription0;
import com.synorio.internal.subscription.Subscription1;
import com.synorio.internal.subscription.Subscription2;
import com.synorio.internal.subscription.Subscription3;
import com.synorio.internal.subscription.Subscription4;
import com.synorio.internal.subscription.Subscription5;
import com.synorio.internal.subscription.Subscription6;
import com.synorio.internal.subscription.Subscription7;
import com.synorio.internal.subscription.Subscription8;
import com.synorio.internal.subscription.Subscription9;
import com.synorio.request.Request0;
import com.synorio.request.Request1;
import com.synorio.request.Request2;
import com.synorio.request.Request3;
import com.synorio.request.Request4;
import com.synorio.request.Request5;
import com.synorio.request.Request6;
import com.synorio.request.Request7;
import com.synorio.request.Request8;
import com.synorio.request.Request9;
import com.synorio.subscriber.Subscriber0;
import com.synorio.subscriber.Subscriber1;
import com.synorio.subscriber.Subscriber2;
import com.synorio.subscriber.Subscriber3;
import com.synorio.subscriber.Subscriber4;
import com.synorio.subscriber.Subscriber5;
import com.synorio.subscriber.Subscriber6;
import com.synorio.subscriber.Subscriber7;
import com.synorio.subscriber.Subscriber8;
import com.synorio.subscriber.Subscriber9;
import com.synorio.topic.TopicMatcher;

import java.util.Collections;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each arity has a pattern subscribe, a matcher subscribe, an unsubscribe and a getSubscriptions,
 * all built the same way, so a change to one arity usually has to be repeated for the other nine.
 * A Subscriber2 is only ever seen by getSubscriptions(Request2); a Request1 lookup never returns
 * it.
 */
public final class SubscriptionRegistry {

    /**
     * Belongs to the instance rather than the class; it only writes debug messages, one per added
     * subscription and one per unsubscribe call that reaches an existing store.
     */
    private final Logger log = LoggerFactory.getLogger(SubscriptionRegistry.class);

    /**
     * Declared as raw types, so one store holds subscriptions of every R and T combination for its
     * arity; the type arguments used at creation apply only to that single expression. Each field
     * stays null until the first subscribe of its arity and is never reset to null afterwards, not
     * even when every subscriber has been removed.
     */
    private SubscriptionRegistry0 registry0;
    private SubscriptionRegistry1 registry1;
    private SubscriptionRegistry2 registry2;
    private SubscriptionRegistry3 registry3;
    private SubscriptionRegistry4 registry4;
    private SubscriptionRegistry5 registry5;
    private SubscriptionRegistry6 registry6;
    private SubscriptionRegistry7 registry7;
    private SubscriptionRegistry8 registry8;
    private SubscriptionRegistry9 registry9;

    /**
     * Only converts the pattern and delegates, so the null checks, the store creation and the
     * logging all happen in the matcher overload below; the pattern text is interpreted entirely
     * by Topics.matching.
     */
    public final <R> void subscribe(final String pattern, final Subscriber0<R> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    /**
     * Runs in a fixed order: check arguments, build the subscription, make sure the store exists,
     * add, then log. The checks come before any state changes, so a rejected call never allocates
     * a store.
     */
    public final <R> void subscribe(final TopicMatcher matcher, final Subscriber0<R> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        // Pairs the matcher with the subscriber, so the store can later check this subscription
        // against a request without keeping the two apart.
        final Subscription0<R> subscription = new Subscription0<>(matcher, subscriber);

        // Lazy creation means an arity that is never subscribed to costs only a null field. For
        // example, after subscribing a single Subscriber1, registry0 and registry2 through
        // registry9 are all still null.
        if (registry0 == null)
            registry0 = new SubscriptionRegistry0<R>();

        // Adding the same subscriber twice, or under two patterns, creates two separate
        // Subscription0 objects; how the store treats them is decided by SubscriptionRegistry0.
        registry0.addSubscription(subscription);

        // With SLF4J's {} placeholder, the subscription's toString is only built when debug
        // logging is enabled.
        log.debug("Added subscription:\n{}", subscription);
    }


    /**
     * Same delegation for one-argument subscribers; the resulting subscription ends up in
     * registry1.
     */
    public final <R, T1> void subscribe(String pattern, Subscriber1<R, T1> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    /**
     * Apart from the types, this matches the zero-argument version: the checks come first, then
     * registry1 is created lazily, then the add and the log.
     */
    public final <R, T1> void subscribe(TopicMatcher matcher, Subscriber1<R, T1> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        final Subscription1<R, T1> subscription = new Subscription1<>(matcher, subscriber);

        // The generic arguments here are inferred from this call only; later Subscriber1 calls
        // with other types reuse the same raw registry1.
        if (registry1 == null)
            registry1 = new SubscriptionRegistry1<R, T1>();

        registry1.addSubscription(subscription);

        log.debug("Added subscription:\n{}", subscription);
    }

    /**
     * Two-argument subscribers are routed to registry2 by way of the matcher overload.
     */
    public final <R, T1, T2> void subscribe(String pattern, Subscriber2<R, T1, T2> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    public final <R, T1, T2> void subscribe(TopicMatcher matcher, Subscriber2<R, T1, T2> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        final Subscription2<R, T1, T2> subscription = new Subscription2<>(matcher, subscriber);

        // The first Subscriber2 subscription creates registry2; every later one is added to that
        // same instance.
        if (registry2 == null)
            registry2 = new SubscriptionRegistry2<R, T1, T2>();

        registry2.addSubscription(subscription);

        log.debug("Added subscription:\n{}", subscription);
    }

    /**
     * Converts the pattern for a three-argument subscriber and delegates to the matcher overload.
     */
    public final <R, T1, T2, T3> void subscribe(String pattern, Subscriber3<R, T1, T2, T3> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    public final <R, T1, T2, T3> void subscribe(TopicMatcher matcher, Subscriber3<R, T1, T2, T3> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        final Subscription3<R, T1, T2, T3> subscription = new Subscription3<>(matcher, subscriber);

        // registry3 is created here and nowhere else.
        if (registry3 == null)
            registry3 = new SubscriptionRegistry3<R, T1, T2, T3>();

        registry3.addSubscription(subscription);

        log.debug("Added subscription:\n{}", subscription);
    }

    /**
     * Four-argument subscribers follow the same pattern-to-matcher path into registry4.
     */
    public final <R, T1, T2, T3, T4> void subscribe(String pattern, Subscriber4<R, T1, T2, T3, T4> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    public final <R, T1, T2, T3, T4> void subscribe(TopicMatcher matcher, Subscriber4<R, T1, T2, T3, T4> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        final Subscription4<R, T1, T2, T3, T4> subscription = new Subscription4<>(matcher, subscriber);

        if (registry4 == null)
            registry4 = new SubscriptionRegistry4<R, T1, T2, T3, T4>();

        registry4.addSubscription(subscription);

        log.debug("Added subscription:\n{}", subscription);
    }

    /**
     * Pattern form for five-argument subscribers; all validation happens in the overload it calls.
     */
    public final <R, T1, T2, T3, T4, T5> void subscribe(String pattern, Subscriber5<R, T1, T2, T3, T4, T5> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    public final <R, T1, T2, T3, T4, T5> void subscribe(TopicMatcher matcher, Subscriber5<R, T1, T2, T3, T4, T5> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        final Subscription5<R, T1, T2, T3, T4, T5> subscription = new Subscription5<>(matcher, subscriber);

        if (registry5 == null)
            registry5 = new SubscriptionRegistry5<R, T1, T2, T3, T4, T5>();

        registry5.addSubscription(subscription);

        log.debug("Added subscription:\n{}", subscription);
    }

    /**
     * Pattern form for six-argument subscribers, which are stored in registry6.
     */
    public final <R, T1, T2, T3, T4, T5, T6> void subscribe(String pattern, Subscriber6<R, T1, T2, T3, T4, T5, T6> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    public final <R, T1, T2, T3, T4, T5, T6> void subscribe(TopicMatcher matcher, Subscriber6<R, T1, T2, T3, T4, T5, T6> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        final Subscription6<R, T1, T2, T3, T4, T5, T6> subscription = new Subscription6<>(matcher, subscriber);

        if (registry6 == null)
            registry6 = new SubscriptionRegistry6<R, T1, T2, T3, T4, T5, T6>();

        registry6.addSubscription(subscription);

        log.debug("Added subscription:\n{}", subscription);
    }

    /**
     * Pattern form for seven-argument subscribers, which are stored in registry7.
     */
    public final <R, T1, T2, T3, T4, T5, T6, T7> void subscribe(String pattern, Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    public final <R, T1, T2, T3, T4, T5, T6, T7> void subscribe(TopicMatcher matcher, Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        final Subscription7<R, T1, T2, T3, T4, T5, T6, T7> subscription = new Subscription7<>(matcher, subscriber);

        if (registry7 == null)
            registry7 = new SubscriptionRegistry7<R, T1, T2, T3, T4, T5, T6, T7>();

        registry7.addSubscription(subscription);

        log.debug("Added subscription:\n{}", subscription);
    }

    /**
     * Pattern form for eight-argument subscribers, which are stored in registry8.
     */
    public final <R, T1, T2, T3, T4, T5, T6, T7, T8> void subscribe(String pattern, Subscriber8<R, T1, T2, T3, T4, T5, T6, T7, T8> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    public final <R, T1, T2, T3, T4, T5, T6, T7, T8> void subscribe(TopicMatcher matcher, Subscriber8<R, T1, T2, T3, T4, T5, T6, T7, T8> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        final Subscription8<R, T1, T2, T3, T4, T5, T6, T7, T8> subscription = new Subscription8<>(matcher, subscriber);

        if (registry8 == null)
            registry8 = new SubscriptionRegistry8<R, T1, T2, T3, T4, T5, T6, T7, T8>();

        registry8.addSubscription(subscription);

        log.debug("Added subscription:\n{}", subscription);
    }

    /**
     * Pattern form for nine-argument subscribers, the largest arity here; there is no store for
     * subscribers with ten or more arguments.
     */
    public final <R, T1, T2, T3, T4, T5, T6, T7, T8, T9> void subscribe(String pattern, Subscriber9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscriber) {
        subscribe(Topics.matching(pattern), subscriber);
    }

    public final <R, T1, T2, T3, T4, T5, T6, T7, T8, T9> void subscribe(TopicMatcher matcher, Subscriber9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscriber) {
        Ensure.notNull(matcher, "TopicMatcher");
        Ensure.notNull(subscriber, "Subscriber");

        final Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscription = new Subscription9<>(matcher, subscriber);

        // registry9 is created lazily like the other nine, on the first nine-argument
        // subscription.
        if (registry9 == null)
            registry9 = new SubscriptionRegistry9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>();

        registry9.addSubscription(subscription);

        log.debug("Added subscription:\n{}", subscription);
    }

    /**
     * Takes only the subscriber; the matcher it was registered with is not needed, and which of
     * its subscriptions are dropped is up to removeSubscriber. The null check runs even when no
     * store exists yet.
     */
    public final <R> void unsubscribe(Subscriber0<R> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        // If no subscriber of this arity has ever been added, the call returns silently and
        // nothing is logged.
        if (registry0 != null) {
            registry0.removeSubscriber(subscriber);
            // Written after removeSubscriber returns, without looking at any result, so the
            // message appears whether or not the subscriber was actually registered.
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Reaches registry1 only; a subscriber object is looked up solely in the store for the arity
     * of its static type.
     */
    public final <R, T1> void unsubscribe(Subscriber1<R, T1> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        if (registry1 != null) {
            registry1.removeSubscriber(subscriber);
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Removal from registry2 leaves the field itself in place, so later lookups go to the store
     * rather than taking the empty-iterator path.
     */
    public final <R, T1, T2> void unsubscribe(Subscriber2<R, T1, T2> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        if (registry2 != null) {
            registry2.removeSubscriber(subscriber);
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Same guard-then-remove sequence for registry3.
     */
    public final <R, T1, T2, T3> void unsubscribe(Subscriber3<R, T1, T2, T3> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        if (registry3 != null) {
            registry3.removeSubscriber(subscriber);
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Same guard-then-remove sequence for registry4.
     */
    public final <R, T1, T2, T3, T4> void unsubscribe(Subscriber4<R, T1, T2, T3, T4> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        if (registry4 != null) {
            registry4.removeSubscriber(subscriber);
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Same guard-then-remove sequence for registry5.
     */
    public final <R, T1, T2, T3, T4, T5> void unsubscribe(Subscriber5<R, T1, T2, T3, T4, T5> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        if (registry5 != null) {
            registry5.removeSubscriber(subscriber);
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Same guard-then-remove sequence for registry6.
     */
    public final <R, T1, T2, T3, T4, T5, T6> void unsubscribe(Subscriber6<R, T1, T2, T3, T4, T5, T6> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        if (registry6 != null) {
            registry6.removeSubscriber(subscriber);
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Same guard-then-remove sequence for registry7.
     */
    public final <R, T1, T2, T3, T4, T5, T6, T7> void unsubscribe(Subscriber7<R, T1, T2, T3, T4, T5, T6, T7> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        if (registry7 != null) {
            registry7.removeSubscriber(subscriber);
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Same guard-then-remove sequence for registry8.
     */
    public final <R, T1, T2, T3, T4, T5, T6, T7, T8> void unsubscribe(Subscriber8<R, T1, T2, T3, T4, T5, T6, T7, T8> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        if (registry8 != null) {
            registry8.removeSubscriber(subscriber);
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Same guard-then-remove sequence for registry9.
     */
    public final <R, T1, T2, T3, T4, T5, T6, T7, T8, T9> void unsubscribe(Subscriber9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> subscriber) {
        Ensure.notNull(subscriber, "Subscriber");

        if (registry9 != null) {
            registry9.removeSubscriber(subscriber);
            log.debug("Removed subscriber:\n{}", subscriber);
        }
    }

    /**
     * Because registry0 is a raw type, its getSubscriptions returns a raw Iterator, and returning
     * it as Iterator<Subscription0<R>> is an unchecked conversion; that is the warning suppressed
     * here. The request is not checked for null in this class.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R> Iterator<Subscription0<R>> getSubscriptions(Request0<R> event) {
        // Callers get an iterator in every case and never need a null check; before any
        // Subscriber0 is added, this path returns an iterator with no elements.
        if (registry0 == null)
            return Collections.<Subscription0<R>>emptyList().iterator();

        // Which subscriptions match the request, and in what order, is decided by
        // SubscriptionRegistry0.
        return registry0.getSubscriptions(event);
    }

    /**
     * The same raw-to-typed conversion as the zero-argument lookup, for registry1.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R, T1> Iterator<Subscription1<R, T1>> getSubscriptions(Request1<R, T1> event) {
        if (registry1 == null)
            return Collections.<Subscription1<R, T1>>emptyList().iterator();

        return registry1.getSubscriptions(event);
    }

    /**
     * Lookup for two-argument requests; only subscriptions added through a Subscriber2 overload
     * can come back.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R, T1, T2> Iterator<Subscription2<R, T1, T2>> getSubscriptions(Request2<R, T1, T2> event) {
        if (registry2 == null)
            return Collections.<Subscription2<R, T1, T2>>emptyList().iterator();

        return registry2.getSubscriptions(event);
    }

    /**
     * Lookup for three-argument requests, with the empty-iterator fallback while registry3 is
     * null.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R, T1, T2, T3> Iterator<Subscription3<R, T1, T2, T3>> getSubscriptions(Request3<R, T1, T2, T3> event) {
        if (registry3 == null)
            return Collections.<Subscription3<R, T1, T2, T3>>emptyList().iterator();

        return registry3.getSubscriptions(event);
    }

    /**
     * Lookup for four-argument requests, with the same fallback for registry4.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R, T1, T2, T3, T4> Iterator<Subscription4<R, T1, T2, T3, T4>> getSubscriptions(Request4<R, T1, T2, T3, T4> event) {
        if (registry4 == null)
            return Collections.<Subscription4<R, T1, T2, T3, T4>>emptyList().iterator();

        return registry4.getSubscriptions(event);
    }

    /**
     * Lookup for five-argument requests, with the same fallback for registry5.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R, T1, T2, T3, T4, T5> Iterator<Subscription5<R, T1, T2, T3, T4, T5>> getSubscriptions(Request5<R, T1, T2, T3, T4, T5> event) {
        if (registry5 == null)
            return Collections.<Subscription5<R, T1, T2, T3, T4, T5>>emptyList().iterator();

        return registry5.getSubscriptions(event);
    }

    /**
     * Lookup for six-argument requests, with the same fallback for registry6.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R, T1, T2, T3, T4, T5, T6> Iterator<Subscription6<R, T1, T2, T3, T4, T5, T6>> getSubscriptions(Request6<R, T1, T2, T3, T4, T5, T6> event) {
        if (registry6 == null)
            return Collections.<Subscription6<R, T1, T2, T3, T4, T5, T6>>emptyList().iterator();

        return registry6.getSubscriptions(event);
    }

    /**
     * Lookup for seven-argument requests, with the same fallback for registry7.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R, T1, T2, T3, T4, T5, T6, T7> Iterator<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>> getSubscriptions(Request7<R, T1, T2, T3, T4, T5, T6, T7> event) {
        if (registry7 == null)
            return Collections.<Subscription7<R, T1, T2, T3, T4, T5, T6, T7>>emptyList().iterator();

        return registry7.getSubscriptions(event);
    }

    /**
     * Lookup for eight-argument requests, with the same fallback for registry8.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R, T1, T2, T3, T4, T5, T6, T7, T8> Iterator<Subscription8<R, T1, T2, T3, T4, T5, T6, T7, T8>> getSubscriptions(Request8<R, T1, T2, T3, T4, T5, T6, T7, T8> event) {
        if (registry8 == null)
            return Collections.<Subscription8<R, T1, T2, T3, T4, T5, T6, T7, T8>>emptyList().iterator();

        return registry8.getSubscriptions(event);
    }

    /**
     * Lookup for nine-argument requests, the last arity covered.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    public final <R, T1, T2, T3, T4, T5, T6, T7, T8, T9> Iterator<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>> getSubscriptions(Request9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9> event) {
        // The explicit type witness on emptyList makes the empty iterator's element type match the
        // declared return type.
        if (registry9 == null)
            return Collections.<Subscription9<R, T1, T2, T3, T4, T5, T6, T7, T8, T9>>emptyList().iterator();

        return registry9.getSubscriptions(event);
    }
}
