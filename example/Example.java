/*
 * Reads a topic and two integers from the command line. It subscribes a sum on that exact topic,
 * and a product and a text-message printer on every topic. It then publishes a request and a
 * message to the topic and prints what came back. Dispatch runs on one thread and subscribers on a
 * two-thread pool, so the responses arrive in no fixed order. Each publish is awaited for up to
 * five seconds, and both executors are shut down at the end.
 */
import com.synorio.DispatchContext;
import com.synorio.Response;
import com.synorio.SubscriptionRegistry;
import com.synorio.message.Message1;
import com.synorio.request.Request2;
import com.synorio.subscriber.Subscriber1;
import com.synorio.subscriber.Subscriber2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Publishes a request carrying two numbers, and a message, to a topic.
 * Usage: Example TOPIC A B
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are expected: a missing one throws
        // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
        final String topic = args[0];
        final int a = Integer.parseInt(args[1]);
        final int b = Integer.parseInt(args[2]);

        final ExecutorService publishExecutor = Executors.newSingleThreadExecutor();
        final ExecutorService subscriberExecutor = Executors.newFixedThreadPool(2);
        final SubscriptionRegistry registry = new SubscriptionRegistry();
        final DispatchContext context = new DispatchContext(registry, publishExecutor, subscriberExecutor);

        // the sum answers on this topic alone, the product on every topic
        registry.subscribe(Pattern.quote(topic), new Subscriber2<Integer, Integer, Integer>() {
            @Override
            public Integer onRequest(Integer x, Integer y) {
                return x + y;
            }
        });
        registry.subscribe(".*", new Subscriber2<Integer, Integer, Integer>() {
            @Override
            public Integer onRequest(Integer x, Integer y) {
                return x * y;
            }
        });
        registry.subscribe(".*", new Subscriber1<Void, String>() {
            @Override
            public void onMessage(String text) {
                System.out.println("message received: " + text);
            }
        });

        // With topic calc, a=3 and b=4, both two-argument subscribers match, so the responses
        // printed are 7 and 12, in either order.
        final Request2<Integer, Integer, Integer> request = new Request2<Integer, Integer, Integer>(a, b) {};
        // await throws TimeoutException if the subscribers are not all done within five seconds,
        // and main passes it on.
        request.setDispatchContext(context).publish(topic).await(5, TimeUnit.SECONDS);
        for (Response<Integer> response : request.getResponses()) {
            System.out.println("response: " + response.getValue());
        }
        System.out.println(request);

        final Message1<String> message = new Message1<String>(a + " and " + b + " on " + topic) {};
        message.setDispatchContext(context).publish(topic);
        message.await(5, TimeUnit.SECONDS);
        System.out.println(message);

        // Threads from Executors factories are not daemons, so without these shutdowns the JVM
        // would keep running after main returns.
        publishExecutor.shutdown();
        subscriberExecutor.shutdown();
    }
}
