/*
 * Stand-in for the cloud server of cloud mode, for the tests and a run on this machine. It
 * listens on 127.0.0.1 and answers what MessageClient posts ({"type": ..., "params": {...}}):
 * "regReq" stores the access points each device reports, "discReq" finds the registered devices
 * that share access points with the asker and gives them orders and sync parameters, "measReq"
 * is acknowledged. It does not push GCM: the messages it would push to each device are kept
 * (pushesFor) for a test to deliver as GCM would.
 *
 * Run: java -cp <test-classes>:<android-all jar> com.lordedex.cloud.server.CloudServer [port]
 */
package com.lordedex.cloud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudServer {

    // chirp parameters that the asker sends and every device of its group plays alike
    private static final String[] CHIRP =
        {"magnitude", "startFreq", "endFreq", "durationMs", "wuLenMs", "cdLenMs"};

    private final HttpServer server;

    // access points (bssid without colons) of each device, by deviceInfo, in registration order
    private final Map<String, Set<String>> accessPoints = new LinkedHashMap<String, Set<String>>();

    // messages the server would push by GCM, by deviceInfo
    private final Map<String, List<Map<String, String>>> pushes =
        new HashMap<String, List<Map<String, String>>>();

    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> pushesFor(String deviceInfo) {
        return pushes.getOrDefault(deviceInfo, Collections.<Map<String, String>>emptyList());
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try {
            JSONObject request = new JSONObject(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String type = request.getString("type");
            JSONObject params = request.getJSONObject("params");
            JSONObject reply;
            if (type.equals("regReq")) {
                reply = register(params);
            } else if (type.equals("discReq")) {
                reply = discover(params);
            } else if (type.equals("measReq")) {
                reply = new JSONObject().put("refCode", params.getString("refCode"));
            } else {
                throw new JSONException("unknown type " + type);
            }
            body = new JSONObject().put("type", type).put("params", reply).toString()
                .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
        } catch (JSONException e) {
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
        }
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** CREATE and UPDATE entries ("bssid:level") add access points, DELETE entries remove them. */
    private synchronized JSONObject register(JSONObject params) throws JSONException {
        Set<String> known = accessPoints.computeIfAbsent(params.getString("deviceInfo"),
                                                         device -> new HashSet<String>());
        JSONObject reply = new JSONObject();
        for (String change : new String[] {"CREATE", "UPDATE", "DELETE"}) {
            JSONArray entries = params.optJSONArray(change);
            if (entries != null) {
                for (int i = 0; i < entries.length(); i++) {
                    String bssid = entries.getString(i).split(":")[0];
                    if (change.equals("DELETE")) {
                        known.remove(bssid);
                    } else {
                        known.add(bssid);
                    }
                }
                reply.put(change, entries.length());
            }
        }
        return reply;
    }

    /**
     * The asker is the group owner, order 0. Each other device that shares an access point with
     * its scans "wifi0".."wifi<apCnt-1>" gets the next order and the asker's chirp; respondents
     * after the first back off by one chirp (wake-up, chirp and cool-down) each.
     */
    private synchronized JSONObject discover(JSONObject params) throws JSONException {
        String asker = params.getString("deviceInfo");
        Set<String> scans = new HashSet<String>();
        for (int i = 0; i < params.getInt("apCnt"); i++) {
            scans.add(params.getString("wifi" + i).split(":")[0]);
        }
        String refCode = Integer.toString((asker + System.currentTimeMillis()).hashCode());
        int chirpMs = params.getInt("wuLenMs") + params.getInt("durationMs") + params.getInt("cdLenMs");

        JSONObject reply = new JSONObject().put("refCode", refCode);
        int k = 0;
        for (Map.Entry<String, Set<String>> device : accessPoints.entrySet()) {
            if (device.getKey().equals(asker) || Collections.disjoint(device.getValue(), scans)) {
                continue;
            }
            Map<String, String> initiator = new HashMap<String, String>();
            initiator.put("msgType", "discReq/initiatorParams");
            initiator.put("refCode", refCode);
            initiator.put("appType", params.get("appType").toString());
            initiator.put("deviceInfo", asker);
            Map<String, String> respondent = new HashMap<String, String>();
            respondent.put("msgType", "discReq/respondentParams");
            respondent.put("refCode", refCode);
            for (String key : CHIRP) {
                initiator.put(key, params.get(key).toString());
                respondent.put(key, params.get(key).toString());
            }
            respondent.put("order", Integer.toString(k + 1));
            respondent.put("backoff", Integer.toString(k * chirpMs));

            for (String key : CHIRP) {
                reply.put(key + k, respondent.get(key));
            }
            reply.put("order" + k, respondent.get("order"));
            reply.put("backoff" + k, respondent.get("backoff"));
            reply.put("deviceInfo" + k, device.getKey());

            List<Map<String, String>> queue = new ArrayList<Map<String, String>>();
            queue.add(initiator);
            queue.add(respondent);
            pushes.put(device.getKey(), queue);
            k++;
        }
        return reply.put("size", k);
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("cloud server at " + server.url());
    }
}
