/*
 * Receives the "msg" object of each incoming message on a registered topic.
 */
package com.syterix.sdk;

import org.json.JSONObject;

public interface CallbackRos {
    void handleMessage(JSONObject message);
}
