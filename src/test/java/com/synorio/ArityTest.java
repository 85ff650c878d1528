/*
 * Runs the same round trip at each arity from 0 to 9. Each entry of arities subscribes one
 * subscriber of its arity to topic t on a fresh registry, then calls check with a request and a
 * message carrying the arguments 1 to n. The subscriber answers a request with join of its
 * arguments and records a message through heard. check publishes the request and then the message
 * and requires exactly one answer equal to the expected string, and exactly that string recorded
 * once in messages. A shared two-thread pool serves every arity and is shut down at the end.
 */
package com.synorio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.synorio.message.*;
import com.synorio.request.*;
import com.synorio.subscriber.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.jupiter.api.Test;

/**
 * Each arity has its own request, message, subscriber and registry code: publish through all ten.
 * The subscriber of arity n answers a request with its arguments in order, and records a message's.
 */
class ArityTest {

    /**
     * A thread-safe list, because heard is called on pool threads while check reads it on the test
     * thread.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Concatenates the arguments with no separator between angle brackets, so join(1, 2, 3) gives
     * "<123>" and join() gives "<>"; that string is what check expects.
     */
    private String join(Object... args) {
        final StringBuilder sb = new StringBuilder("<");
        for (Object arg : args) {
            sb.append(arg);
        }
        return sb.append(">").toString();
    }

    private void heard(Object... args) {
        // Records the same string join builds, so a message's record can be compared with a
        // request's answer.
        messages.add(join(args));
    }

    /**
     * Each entry subscribes its subscriber and runs check at once, so every arity finishes before
     * the next one starts.
     */
    private final List<BiConsumer<SubscriptionRegistry, DispatchContext>> arities = List.of(
        (registry, context) -> {
            // Subscriber0 carries both onRequest and onMessage, so one subscriber serves the
            // request and the message of its arity.
            registry.subscribe("t", new Subscriber0<String>() {
                public String onRequest() { return join(); }
                public void onMessage() { heard(); }
            });
            // A Message0 is passed where check takes a Request0<Void>, so a message is published
            // and awaited like a request.
            check("<>", new Request0<String>() {}, new Message0() {}, context);
        },
        (registry, context) -> {
            registry.subscribe("t", new Subscriber1<String, Integer>() {
                public String onRequest(Integer a) { return join(a); }
                public void onMessage(Integer a) { heard(a); }
            });
            // Arity 1: the request must be answered with "<1>" and the message must record "<1>".
            check("<1>", new Request1<String, Integer>(1) {}, new Message1<Integer>(1) {}, context);
        },
        (registry, context) -> {
            registry.subscribe("t", new Subscriber2<String, Integer, Integer>() {
                public String onRequest(Integer a, Integer b) { return join(a, b); }
                public void onMessage(Integer a, Integer b) { heard(a, b); }
            });
            // Arity 2: the arguments 1 and 2 must arrive in order, giving "<12>" rather than
            // "<21>".
            check("<12>", new Request2<String, Integer, Integer>(1, 2) {}, new Message2<Integer, Integer>(1, 2) {}, context);
        },
        (registry, context) -> {
            registry.subscribe("t", new Subscriber3<String, Integer, Integer, Integer>() {
                public String onRequest(Integer a, Integer b, Integer c) { return join(a, b, c); }
                public void onMessage(Integer a, Integer b, Integer c) { heard(a, b, c); }
            });
            // Arity 3: the request must be answered with "<123>" and the message must record it
            // once.
            check("<123>", new Request3<String, Integer, Integer, Integer>(1, 2, 3) {},
                    new Message3<Integer, Integer, Integer>(1, 2, 3) {}, context);
        },
        (registry, context) -> {
            registry.subscribe("t", new Subscriber4<String, Integer, Integer, Integer, Integer>() {
                public String onRequest(Integer a, Integer b, Integer c, Integer d) { return join(a, b, c, d); }
                public void onMessage(Integer a, Integer b, Integer c, Integer d) { heard(a, b, c, d); }
            });
            // Arity 4: the four arguments must reach the subscriber in declaration order, giving
            // "<1234>".
            check("<1234>", new Request4<String, Integer, Integer, Integer, Integer>(1, 2, 3, 4) {},
                    new Message4<Integer, Integer, Integer, Integer>(1, 2, 3, 4) {}, context);
        },
        (registry, context) -> {
            registry.subscribe("t", new Subscriber5<String, Integer, Integer, Integer, Integer, Integer>() {
                public String onRequest(Integer a, Integer b, Integer c, Integer d, Integer e) { return join(a, b, c, d, e); }
                public void onMessage(Integer a, Integer b, Integer c, Integer d, Integer e) { heard(a, b, c, d, e); }
            });
            // Arity 5: the request must be answered with "<12345>" and the message must record it
            // once.
            check("<12345>", new Request5<String, Integer, Integer, Integer, Integer, Integer>(1, 2, 3, 4, 5) {},
                    new Message5<Integer, Integer, Integer, Integer, Integer>(1, 2, 3, 4, 5) {}, context);
        },
        (registry, context) -> {
            registry.subscribe("t", new Subscriber6<String, Integer, Integer, Integer, Integer, Integer, Integer>() {
                public String onRequest(Integer a, Integer b, Integer c, Integer d, Integer e, Integer f) {
                    return join(a, b, c, d, e, f);
                }
                public void onMessage(Integer a, Integer b, Integer c, Integer d, Integer e, Integer f) {
                    heard(a, b, c, d, e, f);
                }
            });
            // Arity 6: the six arguments must arrive in order, giving "<123456>".
            check("<123456>", new Request6<String, Integer, Integer, Integer, Integer, Integer, Integer>(1, 2, 3, 4, 5, 6) {},
                    new Message6<Integer, Integer, Integer, Integer, Integer, Integer>(1, 2, 3, 4, 5, 6) {}, context);
        },
        (registry, context) -> {
            registry.subscribe("t", new Subscriber7<String, Integer, Integer, Integer, Integer, Integer, Integer, Integer>() {
                public String onRequest(Integer a, Integer b, Integer c, Integer d, Integer e, Integer f, Integer g) {
                    return join(a, b, c, d, e, f, g);
                }
                public void onMessage(Integer a, Integer b, Integer c, Integer d, Integer e, Integer f, Integer g) {
                    heard(a, b, c, d, e, f, g);
                }
            });
            // Arity 7: the request must be answered with "<1234567>" and the message must record
            // it once.
            check("<1234567>",
                    new Request7<String, Integer, Integer, Integer, Integer, Integer, Integer, Integer>(1, 2, 3, 4, 5, 6, 7) {},
                    new Message7<Integer, Integer, Integer, Integer, Integer, Integer, Integer>(1, 2, 3, 4, 5, 6, 7) {},
                    context);
        },
        (registry, context) -> {
            registry.subscribe("t", new Subscriber8<String, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer>() {
                public String onRequest(Integer a, Integer b, Integer c, Integer d, Integer e, Integer f, Integer g,
                        Integer h) {
                    return join(a, b, c, d, e, f, g, h);
                }
                public void onMessage(Integer a, Integer b, Integer c, Integer d, Integer e, Integer f, Integer g,
                        Integer h) {
                    heard(a, b, c, d, e, f, g, h);
                }
            });
            // Arity 8: the eight arguments must reach the subscriber in declaration order, giving
            // "<12345678>".
            check("<12345678>",
                    new Request8<String, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer>(
                            1, 2, 3, 4, 5, 6, 7, 8) {},
                    new Message8<Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer>(
                            1, 2, 3, 4, 5, 6, 7, 8) {},
                    context);
        },
        (registry, context) -> {
            registry.subscribe("t",
                    new Subscriber9<String, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer>() {
                public String onRequest(Integer a, Integer b, Integer c, Integer d, Integer e, Integer f, Integer g,
                        Integer h, Integer i) {
                    return join(a, b, c, d, e, f, g, h, i);
                }
                public void onMessage(Integer a, Integer b, Integer c, Integer d, Integer e, Integer f, Integer g,
                        Integer h, Integer i) {
                    heard(a, b, c, d, e, f, g, h, i);
                }
            });
            // Arity 9, the highest checked: the request must be answered with "<123456789>" and
            // the message must record it once.
            check("<123456789>",
                    new Request9<String, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer>(
                            1, 2, 3, 4, 5, 6, 7, 8, 9) {},
                    new Message9<Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer, Integer>(
                            1, 2, 3, 4, 5, 6, 7, 8, 9) {},
                    context);
        });

    private void check(String expected, Request0<String> request, Request0<Void> message, DispatchContext context) {
        // Clears the records of the previous arity so only this arity's message is compared.
        messages.clear();
        // BiConsumer cannot throw checked exceptions, so a timeout or interruption from await is
        // rethrown as an AssertionError.
        try {
            request.setDispatchContext(context).publish("t").await(5, TimeUnit.SECONDS);
            // The message is published after the request has been awaited, so a record left by the
            // request would already be in messages.
            message.setDispatchContext(context).publish("t").await(5, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Exactly one response; the expected string is the failure message, naming the arity that
        // went wrong.
        assertEquals(1, request.getResponses().length, expected);
        assertEquals(expected, request.getResponses()[0].getValue());
        // Holding one entry shows that only the message reached onMessage; the request did not
        // also call it.
        assertEquals(List.of(expected), messages);
    }

    @Test
    void publishesRequestsAndMessagesOfEveryArity() {
        final ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            for (BiConsumer<SubscriptionRegistry, DispatchContext> arity : arities) {
                // A fresh registry per arity keeps earlier subscribers on t from answering this
                // arity's request.
                final SubscriptionRegistry registry = new SubscriptionRegistry();
                arity.accept(registry, new DispatchContext(registry, executor, executor));
            }
        } finally {
            // shutdownNow in finally stops the pool even when a check fails partway through the
            // arities.
            executor.shutdownNow();
        }
    }
}
