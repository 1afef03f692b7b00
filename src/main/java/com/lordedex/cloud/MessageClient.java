/*
 * Every public send method goes through post, which starts a fresh thread per request, runs
 * exchange there and posts the outcome through mainHandler. Callbacks therefore run on the main
 * looper, never on the worker. exchange serialises the message, makes one blocking HTTP POST with
 * 10-second connect and read timeouts, and rebuilds the reply with fromJson. JSON errors are
 * wrapped as IOException, so the callback sees a single error type.
 */
package com.lordedex.cloud;

import android.content.Context;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Client of the cloud server. Each request is posted as JSON {"type": ..., "params": {...}} to
 * the URL in system property "lordedex.server" (e.g. http://127.0.0.1:8080/) on a thread of its
 * own; the reply, in the same form, comes back to the callback on the main thread as a CloudMessage
 * whose numbers are BigDecimal. A server that cannot be reached, or answers with an error,
 * ends in the callback's onError.
 */
public class MessageClient {

    public static final String SERVER_PROPERTY = "lordedex.server";

    /**
     * Bound to the main looper of the constructor's context; both the success and the error path
     * post through it.
     */
    private Handler mainHandler;

    // google credential of the account that talks to the server
    private com.google.a.a.b.a.a.b.a.a client;

    public MessageClient(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setClient(com.google.a.a.b.a.a.b.a.a client) {
        this.client = client;
    }

    /** Registers this device's Wi-Fi scan groups ("regReq"). */
    public void register(CloudMessage msg, ResponseCallback<CloudMessage> callback) {
        post(msg, callback);
    }

    /** Asks for the devices to sync with ("discReq"). */
    public void discover(CloudMessage msg, ResponseCallback<CloudMessage> callback) {
        post(msg, callback);
    }

    /** Sends any other message, such as a measurement report ("measReq"). */
    public void send(CloudMessage msg, ResponseCallback<CloudMessage> callback) {
        post(msg, callback);
    }

    /**
     * Requests are not ordered against each other: concurrent posts run in parallel, and their
     * callbacks arrive in completion order.
     */
    private void post(final CloudMessage msg, final ResponseCallback<CloudMessage> callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final CloudMessage reply = exchange(msg);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(reply);
                        }
                    });
                } catch (final IOException e) {
                    // The exception is final so the posted runnable can pass it to onError.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }.start();
    }

    @SuppressWarnings("unchecked")
    private CloudMessage exchange(CloudMessage msg) throws IOException {
        try {
            JSONObject request = new JSONObject();
            request.put("type", msg.getType());
            // wrap turns the params map, including nested maps and collections, into JSON values.
            request.put("params", JSONObject.wrap(msg.getParams()));

            HttpURLConnection connection =
                (HttpURLConnection) new URL(System.getProperty(SERVER_PROPERTY)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Enabling output makes the connection send a POST with the body written below.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try {
                OutputStream out = connection.getOutputStream();
                out.write(request.toString().getBytes("UTF-8"));
                out.close();

                // getInputStream throws IOException when the server answers with an error
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // Reads to end of stream in 4 KB chunks and holds the whole body in memory.
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                in.close();

                // Both "type" and "params" are required. A reply missing either throws
                // JSONException, which becomes IOException below.
                JSONObject response = new JSONObject(body.toString("UTF-8"));
                CloudMessage reply = new CloudMessage(response.getString("type"));
                reply.setParams((Map<String, Object>) fromJson(response.getJSONObject("params")));
                return reply;
            } finally {
                // Runs on success and on failure, after the streams are done.
                connection.disconnect();
            }
        } catch (JSONException e) {
            // Keeps the JSON error as the cause so onError still carries it.
            throw new IOException(e);
        }
    }

    /** Turns JSON values into maps, lists, strings and BigDecimal numbers. */
    private static Object fromJson(Object value) throws JSONException {
        // Example: {"n": 3, "l": [1.5, null]} becomes a map with n = BigDecimal 3 and l =
        // [BigDecimal 1.5, null].
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        } else if (value instanceof Number) {
            // Converts through the printed text, so the number keeps its printed digits rather
            // than a binary double value.
            return new BigDecimal(value.toString());
        } else if (value == JSONObject.NULL) {
            // JSONObject.NULL becomes a plain Java null in maps and lists.
            return null;
        }
        // Strings and booleans pass through unchanged.
        return value;
    }
}
