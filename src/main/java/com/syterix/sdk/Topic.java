/*
 * Binds one topic name and message type to a Ros connection and sends "subscribe" and "publish"
 * operations for them through Ros.call. Subscribing first registers the callback with Ros, so
 * incoming messages on this topic are routed to it. Every subscribe or publish builds a fresh
 * operation object.
 */
package com.syterix.sdk;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Topic {

    private Ros ros;
    private String topic;
    private String type;
    private JSONObject call;
    private int throttleRate;
    private ArrayList<CallbackRos> callbacks;

    public Topic(Ros ros, String topic, String type, int throttleRate){
        this.ros = ros;
        this.topic = topic;
        this.type = type;
        this.throttleRate = throttleRate;
        this.callbacks = new ArrayList<CallbackRos>();
    }

    public Topic(Ros ros, String topic, String type){
        this.ros = ros;
        this.topic = topic;
        this.type = type;
        // Without an explicit rate, subscriptions request a throttle_rate of 200.
        this.throttleRate = 200;
        this.callbacks = new ArrayList<CallbackRos>();
    }

    public void subscribe(CallbackRos cb){
        // Registering before sending means a message arriving right after the request already
        // finds its listener; each call sends another subscribe request.
        ros.registerTopicCallback(topic,cb);
        callbacks.add(cb);
        call = new JSONObject();
        try {
            call.put("op", "subscribe");
            call.put("topic", topic);
            call.put("type", type);
            call.put("throttle_rate", throttleRate);
        } catch (JSONException e){
        }
        ros.call(call);
    }

    public void publish(String message) {
        call = new JSONObject();
        try {
            call.put("op", "publish");
            call.put("topic", topic);
            call.put("type", type);
            // If message is not valid JSON, the exception is swallowed and the operation is sent
            // without a "msg" field.
            call.put("msg", new JSONObject(message));
        } catch (JSONException e){
        }
        ros.call(call);
    }
}
