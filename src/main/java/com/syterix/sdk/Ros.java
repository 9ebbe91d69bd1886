/*
 * Keeps one WebSocket connection for sending JSON operations and routes incoming JSON messages to
 * callbacks registered per topic name. connect() must run before call(), since the client only
 * exists after it. Each received text frame is parsed and handed to handleMessage, which looks up
 * the "topic" field in the shared callback map and passes the "msg" object to each listener.
 * Registration, deregistration and dispatch are synchronized on this instance, so the map is never
 * changed while a message is being delivered.
 */
package com.syterix.sdk;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

public class Ros {

    private URI uri;
    /**
     * Maps a topic name to its listeners; a topic whose list becomes empty is removed, so a null
     * lookup means nobody is listening.
     */
    private HashMap<String, ArrayList<CallbackRos>> callbacks;
    private WebSocketClient mWebSocketClient;

    /**
     * On a malformed link the stack trace is printed and both uri and callbacks stay null.
     */
    public Ros(String link){
        try {
            uri = new URI(link);
            callbacks = new HashMap<String, ArrayList<CallbackRos>>();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public URI getURI(){
        return this.uri;
    }

    /**
     * Returns false until connect() has created a client.
     */
    public boolean isConnected(){
        if (mWebSocketClient != null)
            return mWebSocketClient.getConnection().isOpen();
        else
            return false;
    }

    public void connect(){
        // Each call builds a new client and replaces the stored reference to any earlier one.
        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
            }

            @Override
            public void onMessage(final String message) {
                try {
                    // Text that does not parse as JSON is dropped without notice.
                    handleMessage(new JSONObject(message));
                } catch (JSONException e) {
                }
            }

            @Override
            public void onClose(int i, String s, boolean b) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // The java-websocket connect() returns before the handshake finishes, so isConnected() can
        // still be false right after this.
        mWebSocketClient.connect();
    }

    public void disconnect(){
        try{
           if (mWebSocketClient != null)
                mWebSocketClient.close();
        } catch (Exception e){
        }
    }

    /**
     * Serializes obj to text and sends it on the current client.
     */
    public void call(JSONObject obj){
        mWebSocketClient.send(obj.toString());
    }

    public synchronized void handleMessage(JSONObject json){
        // A message without a string "topic" keeps the empty name, which only matches callbacks
        // registered under "".
        String topic = "";
        try {
            topic = json.getString("topic");
        } catch (JSONException e){
        }
        ArrayList<CallbackRos> callbacks = this.callbacks.get(topic);
        if (callbacks != null){
            // If "msg" is missing or not an object, listeners receive this empty object instead.
            JSONObject msg = new JSONObject();
            try {
                msg =json.getJSONObject("msg");
            } catch (JSONException e){
            }
            // Listeners run in registration order while this instance's lock is held.
            for (CallbackRos cb : callbacks){
                cb.handleMessage(msg);
            }
        }
    }

    /**
     * The same callback can be added more than once and is then invoked once per registration.
     */
    public synchronized void registerTopicCallback(String topic, CallbackRos cb){
        if (!callbacks.containsKey(topic)){
            callbacks.put(topic, new ArrayList<CallbackRos>());
        }
        callbacks.get(topic).add(cb);
    }

    public synchronized void deregisterTopicCallback(String topic, CallbackRos cb){
        if (callbacks.containsKey(topic)){
            ArrayList<CallbackRos> callbacks = this.callbacks.get(topic);
            if (callbacks.contains(cb)){
                // Removes only the first matching entry when a callback was registered twice.
                callbacks.remove(cb);
            }
            // Dropping the empty list lets handleMessage treat the topic as having no listeners.
            if (callbacks.size() == 0){
                this.callbacks.remove(topic);
            }
        }
    }
}
