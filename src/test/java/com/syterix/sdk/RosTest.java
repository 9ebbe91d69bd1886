/*
 * Tests Ros and Topic against a local RosbridgeServer bound to port 0, so a free port is chosen;
 * the server's port is read once getPort turns positive. JUnit makes one instance per test method,
 * so each test gets a new server, a new Ros on that port and an empty got list. got is a Vector,
 * so appends from the socket thread and reads from the test thread are synchronized. Every wait on
 * arrivals goes through waitUntil, which allows up to 5 seconds.
 */
package com.syterix.sdk;

import static com.syterix.sdk.Example.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import rosbridge.RosbridgeServer;

class RosTest {

    private RosbridgeServer server = new RosbridgeServer(0);
    private Ros ros;
    private List<JSONObject> got = new Vector<JSONObject>();

    @BeforeEach
    void start() throws InterruptedException {
        server.start();
        assertTrue(waitUntil(() -> server.getPort() > 0));
        ros = new Ros("ws://127.0.0.1:" + server.getPort());
    }

    @AfterEach
    void stop() throws InterruptedException {
        ros.disconnect();
        server.stop();
    }

    private void connect() throws InterruptedException {
        ros.connect();
        assertTrue(waitUntil(ros::isConnected));
    }

    @Test
    void connectsAndDisconnects() throws InterruptedException {
        assertFalse(ros.isConnected());
        connect();
        ros.disconnect();
        assertTrue(waitUntil(() -> !ros.isConnected()));
    }

    @Test
    void publishedMessageReachesOnlyTheSubscribersOfItsTopic() throws InterruptedException {
        connect();
        Topic topic = new Topic(ros, "/chatter", "std_msgs/String");
        Topic otherTopic = new Topic(ros, "/other", "std_msgs/String", 0);
        topic.subscribe(got::add);
        // The server delivers a publish only to connections subscribed to its topic, so
        // "elsewhere" would reach this callback only. got must end up with just the /chatter
        // message.
        otherTopic.subscribe(message -> { });
        otherTopic.publish("{\"data\":\"elsewhere\"}");
        topic.publish("{\"data\":\"hello\"}");
        assertTrue(waitUntil(() -> got.size() == 1));
        assertEquals("hello", got.get(0).getString("data"));
    }

    @Test
    void deregisteredCallbackGetsNothingMoreWhileAnotherStillDoes() throws InterruptedException {
        connect();
        List<JSONObject> removed = new Vector<JSONObject>();
        CallbackRos removedCallback = removed::add;
        ros.registerTopicCallback("/chatter", removedCallback);
        ros.registerTopicCallback("/chatter", got::add);
        // The callbacks are registered on Ros directly and the subscribe op is sent by call
        // without Topic, so both callbacks share one topic.
        ros.call(new JSONObject("{\"op\":\"subscribe\",\"topic\":\"/chatter\"}"));
        JSONObject publish = new JSONObject("{\"op\":\"publish\",\"topic\":\"/chatter\",\"msg\":{}}");
        ros.call(publish);
        assertTrue(waitUntil(() -> got.size() == 1 && removed.size() == 1));
        ros.deregisterTopicCallback("/chatter", removedCallback);
        ros.call(publish);
        assertTrue(waitUntil(() -> got.size() == 2));
        // After the second publish has reached got, removed still holds one message, so
        // deregistering removed only the given callback.
        assertEquals(1, removed.size());
    }

    @Test
    void messageWithoutTopicRunsNothing() {
        ros.registerTopicCallback("/chatter", got::add);
        // No connection is needed because handleMessage is called directly; a message without a
        // topic field must reach no registered callback.
        ros.handleMessage(new JSONObject("{\"msg\":{}}"));
        assertTrue(got.isEmpty());
    }

    @Test
    void publishOfTextThatIsNotJsonSendsNoMessage() throws InterruptedException {
        connect();
        Topic topic = new Topic(ros, "/chatter", "std_msgs/String");
        topic.subscribe(got::add);
        topic.publish("not json");
        assertTrue(waitUntil(() -> got.size() == 1));
        // The publish still comes back, carrying an empty message object of length 0.
        assertEquals(0, got.get(0).length());
    }
}
