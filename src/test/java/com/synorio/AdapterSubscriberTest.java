/*
 * Checks adapter subscribers, whose work is done by a reflected Calculator method passed to
 * setTarget. Each test builds the adapter as an anonymous SubscriberN with an instance
 * initializer, subscribes it to a topic and publishes a request through one shared context. The
 * third setTarget argument picks the call style: with false the request's arguments go to the
 * method and its return value becomes the response; with true the method gets the whole request.
 * The weak test expects a WEAK @Reference on the target method to let the registry drop the
 * adapter after garbage collection.
 */
package com.synorio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.synorio.annotation.Reference;
import com.synorio.internal.Reachability;
import com.synorio.request.Request1;
import com.synorio.request.Request2;
import com.synorio.subscriber.Subscriber1;
import com.synorio.subscriber.Subscriber2;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Adapter subscribers: a SubscriberN whose target method on another object does the work.
 */
class AdapterSubscriberTest {

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final SubscriptionRegistry registry = new SubscriptionRegistry();
    /**
     * One pool runs both the dispatch and the subscribers, and it is torn down after each test.
     */
    private final DispatchContext context = new DispatchContext(registry, executor, executor);

    @AfterEach
    void shutdown() {
        executor.shutdownNow();
    }

    public static class Calculator {
        public int add(int a, int b) {
            return a + b;
        }

        /**
         * Private on purpose: the test expects setTarget to reach a method that normal code
         * outside Calculator could not call.
         */
        private String twice(String text) {
            return text + text;
        }

        /**
         * Adds its own response, arg1 minus arg2, instead of returning a value; it is meant for
         * setTarget with true.
         */
        public void answer(Request2<Integer, Integer, Integer> request) {
            request.addResponse(request.getArg1() - request.getArg2());
        }

        /**
         * The WEAK reference on this method, not on the adapter class, is what the weak test
         * relies on.
         */
        @Reference(Reachability.WEAK)
        public int forget(int a, int b) {
            return 0;
        }
    }

    static Method method(String name, Class<?>... params) throws NoSuchMethodException {
        // getDeclaredMethod also finds the private twice, which getMethod would not.
        return Calculator.class.getDeclaredMethod(name, params);
    }

    static Request2<Integer, Integer, Integer> add(int a, int b) {
        return new Request2<Integer, Integer, Integer>(a, b) {};
    }

    @Test
    void callsAPublicMethodOfAnotherObject() throws Exception {
        final Calculator calculator = new Calculator();
        final Method add = method("add", int.class, int.class);
        // Double-brace initialization: the anonymous subclass calls setTarget from its instance
        // initializer, so the adapter needs no onRequest of its own.
        final Subscriber2<Integer, Integer, Integer> adapter = new Subscriber2<Integer, Integer, Integer>() {{
            setTarget(calculator, add, false);
        }};
        registry.subscribe("calc", adapter);

        final Request2<Integer, Integer, Integer> request = add(6, 7);
        request.setDispatchContext(context).publish("calc").await(5, TimeUnit.SECONDS);

        assertEquals(13, request.getResponses()[0].getValue());
        // The adapter describes itself by its target method in the MethodEx form, simple class
        // name and generic parameter types.
        assertEquals("Calculator.add(int,int)", adapter.toString());
    }

    @Test
    void callsAPrivateMethod() throws Exception {
        final Method twice = method("twice", String.class);
        registry.subscribe("text", new Subscriber1<String, String>() {{
            setTarget(new Calculator(), twice, false);
        }});

        final Request1<String, String> request = new Request1<String, String>("ab") {};
        request.setDispatchContext(context).publish("text").await(5, TimeUnit.SECONDS);

        assertEquals("abab", request.getResponses()[0].getValue());
    }

    @Test
    void handsTheWholeRequestToAMethodThatTakesIt() throws Exception {
        final Method answer = method("answer", Request2.class);
        registry.subscribe("calc", new Subscriber2<Integer, Integer, Integer>() {{
            setTarget(new Calculator(), answer, true);
        }});

        final Request2<Integer, Integer, Integer> request = add(7, 2);
        request.setDispatchContext(context).publish("calc").await(5, TimeUnit.SECONDS);

        // Only one response is expected: answer adds 7 - 2 = 5 itself, and no second response may
        // come from a return value.
        assertEquals(1, request.getResponses().length);
        assertEquals(5, request.getResponses()[0].getValue());
    }

    @Test
    void holdsAWeakTargetMethodsAdapterWeakly() throws Exception {
        final Method forget = method("forget", int.class, int.class);
        registry.subscribe("calc", new Subscriber2<Integer, Integer, Integer>() {{
            // Neither the Calculator nor the adapter is kept in a local, so only the registry's
            // weak reference is left to reach them.
            setTarget(new Calculator(), forget, false);
        }});

        // The probe is never published; its topic field is set in an initializer only so the
        // registry can be asked which subscriptions match calc.
        final Request2<Integer, Integer, Integer> probe = new Request2<Integer, Integer, Integer>(1, 2) {{ topic = Topics.topic("calc"); }};
        // System.gc is only a hint, so the loop retries up to 50 times with 20 ms pauses, about
        // one second, stopping as soon as no subscription is left.
        for (int i = 0; i < 50 && registry.getSubscriptions(probe).hasNext(); i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertFalse(registry.getSubscriptions(probe).hasNext());
    }
}
