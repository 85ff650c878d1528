/*
 * Exercises SubscriptionRegistry lookups against requests whose topic is set directly, comparing
 * the subscribers each returned iterator yields, in order. The tests cover subscribing by pattern
 * string or by TopicMatcher and unsubscribing by subscriber. They also cover rejecting nulls and
 * filtering by number of arguments and by response and argument types. Further tests check that a
 * topic's results stay in step with later or concurrent changes and that weakly referenced
 * subscribers are dropped after garbage collection. Most tests share the request and subscribers
 * helpers.
 */
package com.synorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synorio.annotation.Reference;
import com.synorio.internal.Reachability;
import com.synorio.internal.subscription.Subscription1;
import com.synorio.internal.subscription.Subscription2;
import com.synorio.message.Message1;
import com.synorio.request.Request0;
import com.synorio.request.Request1;
import com.synorio.request.Request2;
import com.synorio.subscriber.Subscriber1;
import com.synorio.subscriber.Subscriber2;
import com.synorio.topic.TopicMatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.jupiter.api.Test;

class SubscriptionRegistryTest {

    /**
     * JUnit creates a new test instance per test method by default, so each test starts with an
     * empty registry.
     */
    private final SubscriptionRegistry registry = new SubscriptionRegistry();

    static class Echo extends Subscriber1<Integer, Integer> {
    }

    /**
     * Marked for weak reference so the registry can drop it once nothing else holds it, as the
     * last test checks.
     */
    @Reference(Reachability.WEAK)
    static class WeakEcho extends Echo {
    }

    /** A request already addressed to a topic, as publish leaves it. */
    static Request1<Integer, Integer> request(final String name) {
        // The anonymous subclass sets topic in its initializer, so lookups run without publishing;
        // request("orders") asks for one-argument subscribers with Integer response and argument
        // on "orders".
        return new Request1<Integer, Integer>(1) {{ topic = Topics.topic(name); }};
    }

    /**
     * Drains the iterator in order, so list assertions also check that subscribers come back in
     * the order they subscribed.
     */
    static List<Object> subscribers(Iterator<? extends Subscription1<?, ?>> it) {
        final List<Object> found = new ArrayList<>();
        it.forEachRemaining(subscription -> found.add(subscription.getSubscriber()));
        return found;
    }

    @Test
    void subscribesAndUnsubscribesByPatternOrMatcher() {
        final Echo byPattern = new Echo();
        final Echo byMatcher = new Echo();
        final Echo elsewhere = new Echo();
        // "ord.*" matches all of "orders" but the bare "ord" does not, so elsewhere never appears
        // for this topic.
        registry.subscribe("ord.*", byPattern);
        registry.subscribe(Topics.matching("orders"), byMatcher);
        registry.subscribe("ord", elsewhere);

        assertEquals(List.of(byPattern, byMatcher), subscribers(registry.getSubscriptions(request("orders"))));
        // Unsubscribing by subscriber removes its pattern subscription and leaves the matcher one
        // in place.
        registry.unsubscribe(byPattern);
        assertEquals(List.of(byMatcher), subscribers(registry.getSubscriptions(request("orders"))));
        registry.unsubscribe(byMatcher);
        assertEquals(List.of(), subscribers(registry.getSubscriptions(request("orders"))));
    }

    @Test
    void rejectsNullsAndStaysAsItWas() {
        // Each null argument throws before anything is stored, so the lookup below still finds
        // nothing.
        assertThrows(IllegalArgumentException.class, () -> registry.subscribe((String) null, new Echo()));
        assertThrows(IllegalArgumentException.class, () -> registry.subscribe((TopicMatcher) null, new Echo()));
        assertThrows(IllegalArgumentException.class, () -> registry.subscribe("orders", (Echo) null));
        assertThrows(IllegalArgumentException.class, () -> registry.unsubscribe((Echo) null));
        assertFalse(registry.getSubscriptions(request("orders")).hasNext());
    }

    @Test
    void givesAnEmptyIteratorWhereNoneWereAdded() {
        // A request with no topic set and a null request both give an empty iterator rather than
        // throwing.
        assertFalse(registry.getSubscriptions(new Request0<Integer>() {}).hasNext());
        assertFalse(registry.getSubscriptions((Request2<Integer, Integer, Integer>) null).hasNext());
    }

    @Test
    void findsOnlyItsOwnArity() {
        final Subscriber2<Integer, Integer, Integer> two = new Subscriber2<Integer, Integer, Integer>() {};
        // Both subscribe to every topic, yet a two-argument request must find only the Subscriber2
        // and skip the one-argument Echo.
        registry.subscribe(".*", two);
        registry.subscribe(".*", new Echo());

        final Iterator<Subscription2<Integer, Integer, Integer>> found = registry.getSubscriptions(
                new Request2<Integer, Integer, Integer>(1, 2) {{ topic = Topics.topic("orders"); }});
        assertEquals(two, found.next().getSubscriber());
        assertFalse(found.hasNext());
    }

    @Test
    void filtersByResponseAndArgumentTypes() {
        final Echo echo = new Echo();
        final Subscriber1<String, Integer> text = new Subscriber1<String, Integer>() {};
        final Subscriber1<Integer, Number> number = new Subscriber1<Integer, Number>() {};
        final Subscriber1<Integer, String> string = new Subscriber1<Integer, String>() {};
        final Subscriber1<Integer, List<String>> strings = new Subscriber1<Integer, List<String>>() {};
        for (Subscriber1<?, ?> s : List.of(echo, text, number, string, strings)) {
            // The cast only lets all five share one subscribe call; the lookups below show their
            // types still filter them.
            registry.subscribe("t", (Subscriber1<Object, Object>) s);
        }

        // For Integer response and Integer argument, echo fits exactly and number takes the
        // Integer as a Number. Text answers String, and string and strings take the wrong
        // argument.
        assertEquals(List.of(echo, number), subscribers(registry.getSubscriptions(request("t"))));
        // a wider response type takes a narrower one
        assertEquals(List.of(echo, number), subscribers(registry.getSubscriptions(
                new Request1<Number, Integer>(1) {{ topic = Topics.topic("t"); }})));
        // generic arguments must fit as a whole
        assertEquals(List.of(), subscribers(registry.getSubscriptions(
                new Request1<Integer, List<Integer>>(List.of(1)) {{ topic = Topics.topic("t"); }})));
        // a message answers nothing, so any response type will do
        assertEquals(List.of(echo, text, number), subscribers(registry.getSubscriptions(
                new Message1<Integer>(1) {{ topic = Topics.topic("t"); }})));
    }

    @Test
    void keepsACachedTopicInStep() {
        // Equal topics for one name mean each lookup of "orders" refers to the same topic.
        assertEquals(Topics.topic("orders"), Topics.topic("orders"));
        final Echo first = new Echo();
        registry.subscribe("orders", first);
        assertEquals(List.of(first), subscribers(registry.getSubscriptions(request("orders"))));

        final Echo later = new Echo();
        // Subscriptions added after the topic was already looked up must still appear, in
        // subscription order, while "other" does not match.
        registry.subscribe("ord.*", later);
        registry.subscribe("other", new Echo());
        assertEquals(List.of(first, later), subscribers(registry.getSubscriptions(request("orders"))));

        registry.unsubscribe(first);
        assertEquals(List.of(later), subscribers(registry.getSubscriptions(request("orders"))));
    }

    @Test
    void keepsTheFirstLookupOfATopicInStepWithAnotherThread() throws InterruptedException {
        final Echo first = new Echo();
        final Echo gone = new Echo();
        final Echo later = new Echo();
        final Thread other = new Thread(() -> {
            registry.unsubscribe(gone);
            registry.subscribe("orders", later);
        });
        // The matcher accepts every topic and is asked during the first lookup of "orders". A
        // thread can be started only once, so the test expects this matcher to be asked just that
        // one time.
        registry.subscribe(topic -> {
            // the other thread unsubscribes and subscribes while this lookup builds the topic's list
            other.start();
            // The 300 ms park gives the other thread time to change the registry while the lookup
            // is under way.
            LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(300));
            return true;
        }, first);
        registry.subscribe("orders", gone);

        // This first lookup only triggers the matcher; its result is not checked.
        subscribers(registry.getSubscriptions(request("orders")));
        other.join();
        // After the other thread ends, gone must be absent and later present, so the change made
        // during the first lookup was not lost.
        assertEquals(List.of(first, later), subscribers(registry.getSubscriptions(request("orders"))));
    }

    @Test
    void dropsAWeakSubscriptionOnceCollected() throws InterruptedException {
        final Echo hard = new Echo();
        registry.subscribe("orders", hard);
        // No reference to this WeakEcho is kept, so garbage collection may clear it.
        registry.subscribe("orders", new WeakEcho());
        assertEquals(2, subscribers(registry.getSubscriptions(request("orders"))).size());

        // System.gc is only a hint, so this retries up to 50 rounds of gc plus a 20 ms sleep,
        // about a second at most, ending early once one subscriber is left.
        for (int i = 0; i < 50 && subscribers(registry.getSubscriptions(request("orders"))).size() > 1; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertEquals(List.of(hard), subscribers(registry.getSubscriptions(request("orders"))));
        // After the collected entry is dropped, the hard subscriber still makes a fresh lookup
        // non-empty.
        assertTrue(registry.getSubscriptions(request("orders")).hasNext());
    }
}
