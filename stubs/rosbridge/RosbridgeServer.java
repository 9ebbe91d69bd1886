// Stand-in for a rosbridge server (which runs inside ROS). On 127.0.0.1, port from the first argument
// or 9090, it prints each operation and sends each publish to the topic's subscribers.
package rosbridge;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

public class RosbridgeServer extends WebSocketServer {

    private ConcurrentHashMap<String, Set<WebSocket>> subscribers = new ConcurrentHashMap<String, Set<WebSocket>>();

    public RosbridgeServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) {
        new RosbridgeServer(args.length > 0 ? Integer.parseInt(args[0]) : 9090).start();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println(message);
        JSONObject operation = new JSONObject(message);
        String topic = operation.optString("topic");
        String op = operation.optString("op");
        // This stub acts only on subscribe and publish and ignores every other op, such as
        // unsubscribe, which a real rosbridge server acts on.
        if (op.equals("subscribe")) {
            subscribers.computeIfAbsent(topic, t -> ConcurrentHashMap.newKeySet()).add(conn);
        } else if (op.equals("publish")) {
            JSONObject publish = new JSONObject().put("op", "publish").put("topic", topic);
            publish.putOpt("msg", operation.opt("msg"));
            for (WebSocket subscriber : subscribers.getOrDefault(topic, Collections.<WebSocket>emptySet())) {
                subscriber.send(publish.toString());
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        subscribers.values().forEach(connections -> connections.remove(conn));
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
    }

    @Override
    public void onStart() {
    }
}
