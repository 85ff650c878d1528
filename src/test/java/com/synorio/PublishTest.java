/*
 * Covers publishing requests and messages through a SubscriptionRegistry: matching topics,
 * awaiting, errors, listeners, abort and the text forms. Two contexts share the registry. context
 * dispatches on one thread and runs subscribers on a two-thread pool, so its responses come back
 * in no fixed order and are sorted before comparing. direct runs everything on the caller's thread
 * in subscription order, so results and listener calls are fixed as soon as publish returns.
 * Subscribers are Sum or anonymous variants, and requests are Add or anonymous request classes.
 */
package com.synorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.synorio.internal.subscription.Subscription2;
import com.synorio.message.Message1;
import com.synorio.request.Request1;
import com.synorio.request.Request2;
import com.synorio.subscriber.Subscriber1;
import com.synorio.subscriber.Subscriber2;
import com.synorio.topic.Topic;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class PublishTest {

    /**
     * Both pools are stopped after each test; the latch test may leave a subscriber blocked, and
     * shutdownNow interrupts it.
     */
    private final ExecutorService publishExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService subscriberExecutor = Executors.newFixedThreadPool(2);
    private final SubscriptionRegistry registry = new SubscriptionRegistry();
    private final DispatchContext context = new DispatchContext(registry, publishExecutor, subscriberExecutor);
    /** Runs dispatch and subscribers on the publishing thread, in subscription order. */
    private final DispatchContext direct = new DispatchContext(registry, Runnable::run, Runnable::run);

    @AfterEach
    void shutdown() {
        publishExecutor.shutdownNow();
        subscriberExecutor.shutdownNow();
    }

    static class Sum extends Subscriber2<Integer, Integer, Integer> {
        @Override
        public Integer onRequest(Integer a, Integer b) {
            return a + b;
        }
    }

    static class Add extends Request2<Integer, Integer, Integer> {
        Add(int a, int b) {
            super(a, b);
        }
    }

    /**
     * Sorting in natural order (sort with null) removes the dependence on which pool thread
     * answered first.
     */
    static List<Integer> values(Response<Integer>[] responses) {
        final List<Integer> values = new ArrayList<>();
        for (Response<Integer> response : responses) {
            values.add(response.getValue());
        }
        values.sort(null);
        return values;
    }

    @Test
    void publishesARequestToTheMatchingSubscribers() throws Exception {
        // calc.add matches both calc\..* and calc\.add but not other, so 6 and 7 give 13 from Sum
        // and 42 from the product.
        registry.subscribe("calc\\..*", new Sum());
        registry.subscribe("calc\\.add", new Subscriber2<Integer, Integer, Integer>() {
            @Override
            public Integer onRequest(Integer a, Integer b) {
                return a * b;
            }
        });
        registry.subscribe("other", new Sum());

        final Add request = new Add(6, 7);
        request.setDispatchContext(context).publish("calc.add").await(5, TimeUnit.SECONDS);

        assertTrue(request.isFinished());
        assertEquals(List.of(13, 42), values(request.getResponses()));
    }

    @Test
    void awaitWaitsForEverySubscriber() throws Exception {
        // The subscriber blocks on this latch, which keeps the request unfinished until the test
        // counts it down.
        final CountDownLatch release = new CountDownLatch(1);
        registry.subscribe("slow", new Sum() {
            @Override
            public Integer onRequest(Integer a, Integer b) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return a + b;
            }
        });

        final Add request = new Add(1, 2);
        request.setDispatchContext(context).publish(Topics.topic("slow"));
        // Within 50 ms the blocked subscriber has not answered, so await must time out and leave
        // the request unfinished.
        assertThrows(TimeoutException.class, () -> request.await(50, TimeUnit.MILLISECONDS));
        assertFalse(request.isFinished());
        // While unfinished, toString ends with an indented "..." line in place of the responses.
        assertTrue(request.toString().endsWith("    ...\n}"));

        release.countDown();
        // await with no timeout returns only after the released subscriber answers 1 + 2 = 3.
        request.await();
        assertTrue(request.isFinished());
        assertEquals(List.of(3), values(request.getResponses()));
    }

    @Test
    void refusesAPublishWithoutContextOrTopicAndASecondOne() {
        registry.subscribe("calc", new Sum());
        // A publish with no dispatch context, or with a null Topic or String topic, is refused
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new Add(1, 2).publish("calc"));
        assertThrows(IllegalArgumentException.class, () -> new Add(1, 2).setDispatchContext(direct).publish((Topic) null));
        assertThrows(IllegalArgumentException.class, () -> new Add(1, 2).setDispatchContext(direct).publish((String) null));

        final Add request = new Add(1, 2);
        request.setDispatchContext(direct).publish("calc");
        // A second publish of the same request throws IllegalStateException and adds no response;
        // only 1 + 2 = 3 remains.
        assertThrows(IllegalStateException.class, () -> request.publish("calc"));
        assertEquals(List.of(3), values(request.getResponses()));
    }

    @Test
    void turnsAFailingSubscriberIntoAnErrorResponse() throws Exception {
        final IllegalStateException failure = new IllegalStateException("broken");
        registry.subscribe("calc", new Sum() {
            @Override
            public Integer onRequest(Integer a, Integer b) {
                throw failure;
            }
        });
        registry.subscribe("calc", new Sum());

        final Add request = new Add(2, 3);
        request.setDispatchContext(context).publish("calc").await(5, TimeUnit.SECONDS);

        final Response<Integer>[] responses = request.getResponses();
        assertEquals(2, responses.length);
        // Responses come from two pool threads in either order, so the error's index is found
        // first.
        final int error = responses[0].getError() != null ? 0 : 1;
        // The error response wraps the very exception thrown, carries no value, and the other
        // response holds 2 + 3 = 5.
        assertSame(failure, responses[error].getError().getCause());
        assertNull(responses[error].getValue());
        assertEquals(5, responses[1 - error].getValue());
        assertNull(responses[1 - error].getError());
    }

    /**
     * Records each callback as a string so the order of replies, errors and the end can be
     * compared.
     */
    static class Recorder implements ResponseListener<Integer> {
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onReply(Response<Integer> response) {
            heard.add("reply " + response);
        }

        @Override
        public void onError(SubscriberExecutionException error) {
            heard.add("error " + error.getCause().getClass().getSimpleName());
        }

        @Override
        public void onFinished() {
            heard.add("finished");
        }
    }

    @Test
    void tellsListenersAndOverridesOfRepliesErrorsAndTheEnd() throws Exception {
        final Recorder listener = new Recorder();
        final Recorder overridden = new Recorder();
        registry.subscribe("calc", new Sum());
        registry.subscribe("calc", new Sum() {
            @Override
            public Integer onRequest(Integer a, Integer b) {
                throw new IllegalArgumentException();
            }
        });

        // The request's own onReply, onError and onFinished are overridden to feed a second
        // recorder, alongside the added listener.
        final Add request = new Add(2, 3) {
            @Override
            public void onReply(Response<Integer> response) {
                overridden.onReply(response);
            }

            @Override
            public void onError(SubscriberExecutionException error) {
                overridden.onError(error);
            }

            @Override
            public void onFinished() {
                overridden.onFinished();
            }
        };
        // direct fixes the order: Sum replies 5, then the failing subscriber gives an error
        // followed by a reply whose Response reads "error: ..." and then finished.
        request.setDispatchContext(direct).addResponseListener(listener);
        request.publish("calc");

        final List<String> expected = List.of("reply 5", "error IllegalArgumentException",
                "reply error: java.lang.IllegalArgumentException", "finished");
        assertEquals(expected, listener.heard);
        assertEquals(expected, overridden.heard);
    }

    @Test
    void abortStopsTheSubscriptionsNotYetReached() {
        registry.subscribe("calc", new Sum() {
            @Override
            public Integer onRequest(Integer a, Integer b) {
                // Aborting from inside the first subscriber keeps the second Sum from running, so
                // the only response is 2 + 3 = 5.
                getCurrentEvent().abort();
                return a + b;
            }
        });
        registry.subscribe("calc", new Sum());

        final Add request = new Add(2, 3);
        request.setDispatchContext(direct).publish("calc");

        assertTrue(request.isAborted());
        assertTrue(request.isFinished());
        assertEquals(List.of(5), values(request.getResponses()));
    }

    @Test
    void deliversAMessageWithoutAnswers() throws Exception {
        final List<String> received = new CopyOnWriteArrayList<>();
        registry.subscribe("log", new Subscriber1<Void, String>() {
            @Override
            public void onMessage(String text) {
                received.add(text);
            }
        });

        final Message1<String> message = new Message1<String>("hello") {};
        // A message gets no answers: both getResponses and addResponse must throw
        // IllegalStateException.
        message.setDispatchContext(context).publish("log");
        message.await(5, TimeUnit.SECONDS);

        assertEquals(List.of("hello"), received);
        assertThrows(IllegalStateException.class, message::getResponses);
        assertThrows(IllegalStateException.class, () -> message.addResponse((Void) null));
    }

    @Test
    void rethrowsAMessageSubscribersFailure() {
        final IllegalStateException failure = new IllegalStateException("broken");
        registry.subscribe("log", new Subscriber1<Void, String>() {
            @Override
            public void onMessage(String text) {
                throw failure;
            }
        });

        final Message1<String> message = new Message1<String>("hello") {};
        // Through direct, the message subscriber's failure comes back out of publish wrapped in
        // SubscriberExecutionException, and the message still counts as finished.
        final SubscriberExecutionException thrown = assertThrows(SubscriberExecutionException.class,
                () -> message.setDispatchContext(direct).publish("log"));
        assertSame(failure, thrown.getCause());
        assertTrue(message.isFinished());
    }

    @Test
    void describesRequestsSubscribersAndSubscriptions() {
        final Subscriber2<String, Integer, Long> named = new Subscriber2<String, Integer, Long>() {};
        // An anonymous subscriber is described by its class name, source file and line, and its
        // result and argument types.
        assertTrue(named.toString().matches("com\\.synorio\\.PublishTest\\$\\d+ \\(PublishTest\\.java:\\d+\\) \\{String\\(Integer,Long\\)\\}"),
                named.toString());
        assertEquals("com.synorio.PublishTest$Sum {Integer(Integer,Integer)}", new Sum().toString());
        // A subscription is described as its matcher's pattern and then its subscriber, on
        // separate lines.
        assertEquals("matcher=calc.*\nsubscriber=com.synorio.PublishTest$Sum {Integer(Integer,Integer)}",
                new Subscription2<>(Topics.matching("calc.*"), new Sum()).toString());

        registry.subscribe("calc", new Sum());
        final Add request = new Add(6, 7);
        request.setDispatchContext(direct).publish("calc");
        // The request text holds a millisecond timestamp with zone offset, the topic, each
        // argument with its type, and an indexed response block.
        assertTrue(request.toString().matches("request \\{\n"
                + "    timestamp=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} [+-]\\d{4}\n"
                + "    topic=calc\n"
                + "    arg0:Integer=6\n"
                + "    arg1:Integer=7\n"
                + "}\n"
                + "response : Integer \\{\n"
                + "    \\[0\\]=13\n"
                + "}"), request.toString());

        // No subscription matches none, and the int[] argument is shown by its elements as [1, 2].
        final Request1<Void, int[]> message = new Request1<Void, int[]>(new int[] { 1, 2 }) {};
        message.setDispatchContext(direct).publish("none");
        assertTrue(message.toString().endsWith("    topic=none\n    arg0:int[]=[1, 2]\n}"), message.toString());
    }
}
