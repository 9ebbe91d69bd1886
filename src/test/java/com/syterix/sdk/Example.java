/*
 * Connects to the URL in args[0] and subscribes a printing, counting callback to topic args[1]. It
 * then publishes each later argument as a std_msgs/String {"data": word} and waits for that many
 * messages back before deregistering and disconnecting. Its waitUntil polls every 10 ms and is
 * also used by the tests.
 */
package com.syterix.sdk;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

// Arguments: a rosbridge URL, a topic, words to publish there and print as they come back.
public class Example {

    public static void main(String[] args) throws InterruptedException {
        Ros ros = new Ros(args[0]);
        ros.connect();
        waitUntil(ros::isConnected);
        AtomicInteger received = new AtomicInteger();
        // Counts arrivals so the later wait can tell when every published word has come back.
        CallbackRos printer = message -> {
            System.out.println("received " + message);
            received.incrementAndGet();
        };
        Topic topic = new Topic(ros, args[1], "std_msgs/String");
        topic.subscribe(printer);
        for (int i = 2; i < args.length; i++) {
            topic.publish(new JSONObject().put("data", args[i]).toString());
        }
        // The words start at index 2, so with a URL, a topic and three words, length 5 gives 3
        // expected messages.
        waitUntil(() -> received.get() == args.length - 2);
        ros.deregisterTopicCallback(args[1], printer);
        ros.disconnect();
    }

    // Tells whether the condition came true within 5 seconds.
    static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }
}
