/*
 * Coordinates an audio-based sync session between nearby devices as a bound, sticky started
 * Android service, in local mode over Wi-Fi P2P or in cloud mode through MessageClient requests
 * and Google Cloud Messaging intents. A session is set up by startDemoSession together with
 * onPeerListChanged in local mode, or with the discovery reply and incoming params messages in
 * cloud mode; these configure the shared AudioLoopback and call startDemo. Results leave through
 * reportMeasurement and are decoded on the peer by handleMeasReply or handleMeasurementString, so
 * both ends reach completeRequest. The fields refCode, order, appType and isGroupOwner are shared
 * by every path, and onDemoReady uses them to launch a demo screen.
 */
package com.lordedex.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.lordedex.audio.AudioEnvironment;
import com.lordedex.audio.AudioLoopback;
import com.lordedex.audio.MeasurementParams;
import com.lordedex.audio.SyncResult;
import com.lordedex.audio.TestRun;
import com.lordedex.cloud.CloudMessage;
import com.lordedex.cloud.MessageClient;
import com.lordedex.cloud.ResponseCallback;
import com.lordedex.cloud.WakefulHelper;
import com.lordedex.p2p.P2pController;
import com.lordedex.resources.DrawableIds;
import com.lordedex.screen.Screen;
import com.lordedex.queue.MessageQueue;
import com.lordedex.wifi.WifiState;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.crash.FirebaseCrash;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * main service of lordedex.
 *
 */
public class LordedexService    extends Service
                               implements
                               SensorEventListener,
                               WifiState.Callback,
                               P2pController.P2pCallback
{
    /**
     * Overwritten from preference key "a" in loadPreferences during onCreate, so this default only
     * matters when no preferences are available. Many methods below branch on it, and onCreate
     * only builds messenger when it is false.
     */
    private boolean localMode = true; // operate in local mode by default

    // server-client messenger
    private MessageClient messenger;

    // google cloud service client
    private com.google.a.a.b.a.a.b.a.a cloudClient;

    /**
     * onScanResults registers scan groups at once only when this is true; otherwise it keeps them
     * in pendingGroups. markReady sets it during onCreate in cloud mode.
     */
    private boolean syncReady = false; // set once the cloud client is ready

    // binder given to clients
    private LocalBinder binder = new LocalBinder();

    /**
     * Set in onCreate; registerSensors and unregisterSensors dereference it, so they must not run
     * before onCreate.
     */
    private SensorManager sensorManager;

    /**
     * Preferred orientation source. When it is null, registerSensors falls back to the
     * accelerometer and magnetometer pair.
     */
    private Sensor rotationSensor;

    /**
     * Fallback pair; both must be non-null for registration, because onSensorChanged needs a
     * reading from each to build a rotation matrix.
     */
    private Sensor magnetometer, accelerometer;

    /**
     * Replaced as a whole on every onPeerListChanged and stays null until the first call;
     * isPeerConnected tests for null before use.
     */
    ArrayList<String> peerList; // available P2P peers

    /**
     * Captured from the first onDeviceAddressChanged and persisted under preference key "d"; later
     * different addresses are only reported, never adopted.
     */
    private String deviceMac = null;

    /**
     * Session label attached to every P2P command and compared with incoming refCodes. It is
     * replaced by the discovery reply, initiator params, the fixed local value in
     * onPeerListChanged, the value the local owner computes in reportMeasurement, or one parsed
     * from a measurement string.
     */
    private String refCode = "deadbeef"; // reference code for the measurement

    /**
     * Built by loadPreferences and onDeviceAddressChanged, and sent with both discReq and regReq
     * cloud messages.
     */
    private String deviceInfo = null; // manufacturer;model;mac format

    /**
     * Device info for order 0, taken from the initiator params message; getMacForOrder(0) reads
     * its third field. Cleared when a discovery reply arrives.
     */
    private String ownDeviceInfo = null;

    /**
     * Filled from the discovery reply using the "orderK" value as key and "deviceInfoK" as value,
     * and read by getMacForOrder for every order except 0. Cleared before each refill so entries
     * from an earlier session cannot remain.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, String> deviceInfoByOrder =
        new HashMap<Integer, String>(); // device info stored by test order

    /**
     * Heading in whole degrees, kept in 0..359 by onSensorChanged and reset to 0 in
     * registerSensors. For CARD it is reported with accuracy in the measurement text.
     */
    private int azimuth;

    /**
     * Updated from rotation-vector accuracy changes or from each magnetometer event, whichever
     * source is registered.
     */
    private int accuracy;
    /**
     * Latest accelerometer copy; set to null in registerSensors so no heading is computed until a
     * fresh reading of each type has arrived.
     */
    private float[] accelValues;
    private float[] magnetValues;

    /**
     * In cloud mode set by startDemoSession; in local mode taken from P2pController when peers
     * appear. It decides who plays with offset 100, who sends which text and which activity extras
     * are used.
     */
    private boolean isGroupOwner;

    /**
     * Used both as an index into Screen.values() and compared with Screen getCode() values, so the
     * two must agree for every screen.
     */
    private int appType; // lordedex, aimfetch, etc.

    /**
     * 0 for the group owner; set from respondentParams in cloud mode or to 0/1 in local mode, and
     * sent with every command in sendCommandToPeer.
     */
    private int order; // order in test sequence

    /**
     * Returned from onBind; a bound activity calls getService to reach the service's public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public LordedexService getService() {
            // return this instance so clients can call public methods
            return LordedexService.this;
        }
    }

    /**
     * Most recent scan groups received before cloud sync was ready; older ones are overwritten
     * rather than queued.
     */
    private Map<String, ArrayList<String>> pendingGroups;
    private boolean hasPendingGroups = false;

    /**
     * When set, onPeerListChanged sends pendingCommand to pendingPeer as a file once that peer
     * shows up in the list, then clears this flag so the send happens at most once.
     */
    private boolean hasPendingConnect = false;
    private String pendingCommand = null;
    private String pendingPeer = null;

    /**
     * 0 after startDemo resets it; startDemoActivity sets it to 1 when a demo is launched or
     * shown. onDemoReady reads it to decide whether to launch again and what to broadcast.
     */
    private int demoState;
    /**
     * Text the LORDEDEX group owner sends; for the AIMFETCH non-owner it is loaded from preference
     * key "c" in startDemoSession.
     */
    private String demoParam = "";
    /**
     * Text received in a measurement reply, later passed to the demo activity or shown as a
     * notification; empty means nothing was received.
     */
    private String pendingText = "";
    /**
     * True only for CARD (set in startDemo), which lets onDemoReady keep calling startDemoActivity
     * after demoState has become 1, so the CARD screen gets every later sync.
     */
    private boolean acState = false;

    // idles until interrupted; not started here
    Thread idleThread = new Thread() {
        @Override
        public void run() {
            try {
                while (true) {
                    sleep(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    };

    /**
     * Returns the text after the first '=' in the first field that starts with value, or null when
     * no field matches. Example: fields {"0", "result=success", "cap=3"} with value "cap" give
     * "3". Matching is by prefix, so keys in one message must not be prefixes of each other; a
     * matched field without '=' throws ArrayIndexOutOfBoundsException, and a value containing a
     * second '=' is cut there.
     */
    private String findParam(String[] array, String value) {
        String res = null;
        for (String val : array) {
            if (val.startsWith(value)) {
                res = val.split("=")[1];
                break;
            }
        }
        return res;
    }

    /**
     * Sends "d" = 15 with a colon-joined string under "a", the same shape onCommandReceived
     * broadcasts for P2P commands. Example: origOrder 2, diff1 -3, diff2 7 give "15:-3:7:2".
     */
    private void broadcastAdjustment(int origOrder, int diff1, int diff2) {
        Intent intent = new Intent("a");
        intent.putExtra("d", 15);
        intent.putExtra("a",
                        Integer.toString(15) +
                        ":" +
                        Integer.toString(diff1) +
                        ":" +
                        Integer.toString(diff2) +
                        ":" +
                        Integer.toString(origOrder));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void handleIoError(IOException e) {

    }

    /**
     * Registration reply handler used by registerGroups; on an error it goes to handleIoError.
     */
    @SuppressWarnings("unchecked")
    ResponseCallback<CloudMessage> regCallback = new ResponseCallback<CloudMessage>() {
        @Override
        public void onResponse(CloudMessage response) {
            Map<String, Object> respParams = response.getParams();
            if (respParams.get("CREATE") != null) {
            }

            if (respParams.get("UPDATE") != null) {
            }

            if (respParams.get("DELETE") != null) {
            }

            // Runs on every successful reply, whichever of the three keys are present.
            WifiState.getInstance().saveSavedScans();
        }

        @Override
        public void onError(IOException e) {
            handleIoError(e);
        }
    };

    // response to the discovery request
    ResponseCallback<CloudMessage> discoveryCallback = new ResponseCallback<CloudMessage>() {
        @Override
        public void onResponse(CloudMessage response) {
            // The reply's numbers arrive as BigDecimal, hence the cast; the other fields are read
            // as strings below.
            int size = ((BigDecimal) response.getParams().get("size")).intValue();
            // A size of 0 triggers a Wi-Fi rescan for the next attempt, and onConnectFailed
            // reports Error 005 and stops the demo.
            if (size == 0) {
                WifiState.getInstance().forceRescan();
                onConnectFailed("Error 005");
            } else {
                refCode = (String) response.getParams().get("refCode");
                // Reply arrival time becomes the session time base for the owner's AudioLoopback.
                Long groupTime = System.currentTimeMillis();
                AudioLoopback.getInstance().setLabel(refCode);
                AudioLoopback.getInstance().setTime(groupTime);
                // Order 0 is this device here, so the stale initiator info and peer map are
                // cleared before refilling.
                ownDeviceInfo = null;
                deviceInfoByOrder.clear();
                // Reads at most 8 peers even if size is larger; entry k uses keys with suffix k,
                // e.g. k = 2 reads "magnitude2" through "backoff2". Each value is a string parsed
                // with Integer.valueOf, so a missing key throws NumberFormatException.
                for (int k = 0; k < Math.min(size, 8); k++) {
                    Map<String, Object> respParams = response.getParams();
                    MeasurementParams p =
                        new MeasurementParams(Integer.valueOf((String) respParams.get("magnitude" + Integer.toString(k))),
                                              Integer.valueOf((String) respParams.get("startFreq" + Integer.toString(k))),
                                              Integer.valueOf((String) respParams.get("endFreq" + Integer.toString(k))),
                                              Integer.valueOf((String) respParams.get("durationMs" + Integer.toString(k))),
                                              Integer.valueOf((String) respParams.get("wuLenMs" + Integer.toString(k))),
                                              Integer.valueOf((String) respParams.get("cdLenMs" + Integer.toString(k))),
                                              Integer.valueOf((String) respParams.get("order" + Integer.toString(k))),
                                              Integer.valueOf((String) respParams.get("backoff" + Integer.toString(k))));
                    AudioLoopback.getInstance().addConfig(p);
                    // Lets getMacForOrder and findOrderByMac map each server-assigned order to the
                    // peer's MAC address later.
                    deviceInfoByOrder.put(Integer.valueOf((String) respParams.get("order" + Integer.toString(k))),
                                          (String) respParams.get("deviceInfo" + Integer.toString(k)));
                }
                // Runs only after every config has been added, so playback in startDemo sees the
                // full set.
                startDemo();
            }
        }

        @Override
        public void onError(IOException e) {
            handleIoError(e);
            // The error is also reported to the UI as Error 006, and onConnectFailed then stops
            // the demo.
            onConnectFailed("Error 006");
        }
    };

    // response to the measurement report
    ResponseCallback<CloudMessage> measReportCallback = new ResponseCallback<CloudMessage>() {
        @Override
        public void onResponse(CloudMessage response) {
        }

        @Override
        public void onError(IOException e) {
            handleIoError(e);
            // A failed report is treated as a connection failure: Error 007 is shown and the demo
            // stops.
            onConnectFailed("Error 007");
        }
    };

    ResponseCallback<CloudMessage> ackCallback = new ResponseCallback<CloudMessage>() {
        @Override
        public void onResponse(CloudMessage response) {
        }

        @Override
        public void onError(IOException e) {
            handleIoError(e);
        }
    };

    /**
     * Sends this device's measurement to the peer, then finishes the request locally with the same
     * values the peer will decode, so both ends call completeRequest with matching arguments.
     */
    private void reportMeasurement(
        int origOrder,
        int detOrder,
        SyncResult rlt0,
        SyncResult rlt1) {

        boolean success;

        // AudioLoopback flags, sent as "cap" and passed unchanged to completeRequest.
        int cap = AudioLoopback.getInstance().getFlags();

        // measurement  fails without both sync results
        success = (rlt0 != null && rlt1 != null);

        if (localMode && isGroupOwner) {
            // group owner needs to generate refCode
            refCode = Integer.toString((Long.toString(AudioLoopback.getInstance().getTime().longValue())).hashCode());
            AudioLoopback.getInstance().setLabel(refCode);
        }

        // Every key and value is a String, because sendMessageMap and the cloud request both
        // forward them as text.
        Map<String, Object> params = new HashMap<String, Object>();

        // basic info
        params.put("result", success?"success":"failure");
        params.put("refCode", refCode);
        params.put("origOrder", Integer.toString(origOrder));
        params.put("detOrder", Integer.toString(detOrder));
        params.put("cap", Integer.toString(cap));

        // include measurement results if successful
        int latency1 = Integer.MAX_VALUE;

        // Each SyncResult.toList must yield at least 11 values in the order p00, p01 … p41 then
        // latency, or it.next() throws NoSuchElementException. Keys carry the pass index, e.g.
        // "0p00" to "0p5" and "1p00" to "1p5".
        if (success) {
            for (int k = 0; k < 2; k++) {
                List<Integer> array;

                if (k == 0)
                    array = rlt0.toList();
                else
                    array = rlt1.toList();

                Iterator<Integer> it = array.iterator();
                params.put(Integer.toString(k)+"p00", Integer.toString(it.next()));
                params.put(Integer.toString(k)+"p01", Integer.toString(it.next()));
                params.put(Integer.toString(k)+"p10", Integer.toString(it.next()));
                params.put(Integer.toString(k)+"p11", Integer.toString(it.next()));
                params.put(Integer.toString(k)+"p20", Integer.toString(it.next()));
                params.put(Integer.toString(k)+"p21", Integer.toString(it.next()));
                params.put(Integer.toString(k)+"p30", Integer.toString(it.next()));
                params.put(Integer.toString(k)+"p31", Integer.toString(it.next()));
                params.put(Integer.toString(k)+"p40", Integer.toString(it.next()));
                params.put(Integer.toString(k)+"p41", Integer.toString(it.next()));
                // After the loop this holds rlt1's latency, because the k == 1 pass runs last; the
                // LORDEDEX check below compares that value.
                latency1 = it.next(); // last element is latency
                params.put(Integer.toString(k)+"p5", Integer.toString(latency1));
            }
        }

        // include additional data, if any
        String txt = "";

        if (success) {
            // CARD sends accuracy and azimuth joined by a colon, e.g. accuracy 3 and azimuth 270
            // give "3:270".
            if (Screen.values()[appType] == Screen.CARD) {
                txt = accuracy + ":" + azimuth;
            }

            if (isGroupOwner) {
                if (Screen.values()[appType] == Screen.LORDEDEX) {
                    // Only the LORDEDEX group owner sends demoParam, and only when the measured
                    // latency is above the device offset; otherwise txt stays "".
                    if (latency1 != Integer.MAX_VALUE && latency1 > AudioEnvironment.getSamsungG920TOffset()) {
                        txt = demoParam;
                    }
                }
            } else {
                // The AIMFETCH non-owner sends the text stored under preference key "c".
                if (Screen.values()[appType] == Screen.AIMFETCH) {
                    SharedPreferences settings =
                        getSharedPreferences("LORDEDEX_SHARED_PREFS", MODE_PRIVATE);
                    if (settings != null) {
                        txt = settings.getString("c", "");
                    }
                }
            }
        }

        // Always present, as an empty string when no rule above applied, so the receiver can read
        // "txt" unconditionally.
        params.put("txt", txt);

        // send measurement result
        if (localMode) {
            // Local mode sends the result as a P2P string to the first peer. Cloud mode sends a
            // "measReq" message whose reply goes to measReportCallback.
            sendMessageMap(params);
        } else {
            // construct the request
            CloudMessage msg = new CloudMessage("measReq");
            msg.setParams(params);
            // send request via cloud
            messenger.send(msg, measReportCallback);
        }

        // Runs in both modes right after sending, regardless of whether the send later fails.
        AudioLoopback.getInstance().completeRequest(origOrder,
                                                    detOrder,
                                                    cap,
                                                    rlt0,
                                                    rlt1);
    }

    /**
     * decode and act on parameter setting message arrived
     *
     */
    @SuppressWarnings("unchecked")
    private void handleParamsMessage(Intent intent) {
        String msgType = intent.getStringExtra("msgType");

        // Initiator parameters make this device a cloud non-owner joining a session the owner
        // started.
        if (msgType.contains("initiatorParams")) {

            Long groupTime; // millisecond counter at the beginning of sync

            groupTime = System.currentTimeMillis();

            // This must come before startSession because it sets appType, which startSession then
            // reads. In cloud mode it also marks this device as not the group owner.
            startDemoSession(false,
                             Integer.parseInt(intent.getStringExtra("appType")),
                             null);

            // Later respondentParams, measReq and capTimeReq messages must carry this same refCode
            // or they are rejected.
            refCode = intent.getStringExtra("refCode");
            ownDeviceInfo = intent.getStringExtra("deviceInfo");
            deviceInfoByOrder.clear();

            AudioLoopback.getInstance().startSession(false, appType);

            // Every value is parsed with parseInt, so a missing extra throws NumberFormatException
            // before any config is applied.
            int magnitude = Integer.parseInt(intent.getStringExtra("magnitude"));
            int startFreq = Integer.parseInt(intent.getStringExtra("startFreq"));
            int endFreq = Integer.parseInt(intent.getStringExtra("endFreq"));
            int durationMs = Integer.parseInt(intent.getStringExtra("durationMs"));
            int wuLenMs = Integer.parseInt(intent.getStringExtra("wuLenMs"));
            int cdLenMs = Integer.parseInt(intent.getStringExtra("cdLenMs"));

            // Order and backoff are 0 here; this device's own order arrives later with
            // respondentParams.
            MeasurementParams param =
                new MeasurementParams(magnitude,
                                      startFreq, endFreq,
                                      durationMs,
                                      wuLenMs, cdLenMs,
                                      0,
                                      0);
            // setConfig replaces the configuration, whereas the respondent path uses addConfig to
            // append to it.
            AudioLoopback.getInstance().setConfig(param);
            AudioLoopback.getInstance().setLabel(refCode);
            AudioLoopback.getInstance().setTime(groupTime);

            // Released at once because no further work depends on this message.
            releaseWakeful(intent);

        } else if (msgType.contains("respondentParams")) {
            // Respondent parameters are accepted only for the session the initiator message set
            // up.
            if (refCode.equals(
                intent.getStringExtra("refCode"))) {

                int magnitude = Integer.parseInt(intent.getStringExtra("magnitude"));
                int startFreq = Integer.parseInt(intent.getStringExtra("startFreq"));
                int endFreq = Integer.parseInt(intent.getStringExtra("endFreq"));
                int durationMs = Integer.parseInt(intent.getStringExtra("durationMs"));
                int wuLenMs = Integer.parseInt(intent.getStringExtra("wuLenMs"));
                int cdLenMs = Integer.parseInt(intent.getStringExtra("cdLenMs"));
                // Parsed into a local first and copied to the field below, so a parse failure
                // leaves the previous order untouched.
                int _order = Integer.parseInt(intent.getStringExtra("order"));
                int backoff = Integer.parseInt(intent.getStringExtra("backoff"));
                MeasurementParams p =
                    new MeasurementParams(magnitude,
                                          startFreq, endFreq,
                                          durationMs,
                                          wuLenMs, cdLenMs,
                                          _order,
                                          backoff);

                AudioLoopback.getInstance().addConfig(p);
                order = _order; // cache the received order
                // Must be set before startDemo so playback uses this device's slot.
                AudioLoopback.getInstance().setIndex(order);

                startDemo();

                // release the wakeful intent after a delay
                releaseWakefulAfterDelay(intent, 5000);

            } else {
                // refCode mismatch
                onConnectFailed("Error 003");
                // Released in both branches so the wakeful hold never outlives the message.
                releaseWakeful(intent);
            }

        }
    }

    /**
     * Decodes a cloud measurement result and completes the request locally with it.
     */
    @SuppressWarnings("unchecked")
    private void handleMeasReply(Intent intent) {
        String result;

        // Results from another session are reported as Error 004, which stops the demo.
        if (refCode.equals(intent.getStringExtra("refCode"))) {
            result = intent.getStringExtra("result");

            int origOrder = Integer.parseInt(intent.getStringExtra("origOrder"));
            int detOrder = Integer.parseInt(intent.getStringExtra("detOrder"));
            int cap = Integer.parseInt(intent.getStringExtra("cap"));
            SyncResult rlt0 = null;
            SyncResult rlt1 = null;

            // On failure rlt0 and rlt1 stay null, which completeRequest receives as a failed
            // measurement.
            if (result.equals("success")) {
                // decode results
                String txt = intent.getStringExtra("txt");

                // This mirrors which side sends text in reportMeasurement. CARD always keeps it,
                // the owner keeps AIMFETCH text, and the non-owner keeps LORDEDEX text.
                if (Screen.values()[appType] == Screen.CARD) {
                    pendingText = txt;
                }

                // These rules let each side keep the text its counterpart sends in
                // reportMeasurement.
                if (isGroupOwner) {
                    if (Screen.values()[appType] == Screen.AIMFETCH) {
                        pendingText = txt;
                    }
                } else {
                    if (Screen.values()[appType] == Screen.LORDEDEX) {
                        pendingText = txt;
                    }
                }

                // Reads the same 11 keys per pass that reportMeasurement writes, "0p00" to "0p5"
                // then "1p00" to "1p5"; any missing key throws NumberFormatException.
                for (int k = 0; k < 2; k++) {
                    SyncResult rlt =
                        new SyncResult(Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p00")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p01")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p10")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p11")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p20")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p21")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p30")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p31")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p40")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p41")),
                                       Integer.parseInt(intent.getStringExtra(Integer.toString(k)+"p5")));
                    if (k == 0)
                        rlt0 = rlt;
                    else
                        rlt1 = rlt;
                }
            }

            AudioLoopback.getInstance().completeRequest(origOrder,
                                                        detOrder,
                                                        cap,
                                                        rlt0,
                                                        rlt1);

        } else {
            // refCode mismatch
            onConnectFailed("Error 004");
        }

        // Reached in both branches, so the wakeful hold is released whatever the refCode.
        releaseWakeful(intent);
    }

    /**
     * Reads a timing adjustment from the cloud and forwards it to the UI through
     * broadcastAdjustment.
     */
    @SuppressWarnings("unchecked")
    private void handleCapTimeReply(Intent intent) {
        // Unlike the other handlers, a mismatch here is ignored silently without calling
        // onConnectFailed.
        if (refCode.equals(intent.getStringExtra("refCode"))) {
            // decode results
            int origOrder = Integer.parseInt(intent.getStringExtra("origOrder"));
            int diff1 = Integer.parseInt(intent.getStringExtra("diff1"));
            int diff2 = Integer.parseInt(intent.getStringExtra("diff2"));

            broadcastAdjustment(origOrder, diff1, diff2 );
        }

        releaseWakeful(intent);
    }

    /**
     * Posts a sound, light and vibration notification that reopens LordedexActivity with the text,
     * then wakes the screen for a few seconds.
     */
    private void showNotification(String msg) {
        Uri soundUri =
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // "hh" is a 12-hour clock without AM/PM, e.g. "hi" at 15:04:05 becomes "hi (received at
        // 03:04:05)".
        String textWithTime = msg + " (received at " +
             DateFormat.format("hh:mm:ss", System.currentTimeMillis()).toString() + ")";

        NotificationManager mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Extra "n" is false here, while the LORDEDEX owner launch in startDemoActivity passes
        // true.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(this.getPackageName(),
                                              "com.lordedex.demo.LordedexActivity"));
        intent.putExtra("n", false);
        intent.putExtra("v", textWithTime);

        // Request code 0 with FLAG_UPDATE_CURRENT means each call refreshes the extras of the
        // single pending intent instead of adding a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(DrawableIds.drawable.person)
                .setSound(soundUri)
                .setLights(Color.BLUE, 500, 500)
                .setVibrate(new long[] {500, 500, 500, 500, 500,
                                        500, 500, 500, 500})
                .setStyle(new NotificationCompat.InboxStyle())
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setContentTitle("LordeDex Message")
                .setContentText(textWithTime);

        Notification notification = mBuilder.build();

        // The fixed id 1 makes every new message replace the previous notification.
        mNotificationManager.notify(1, notification);
        // Turns the screen on so the notification is seen; the lock releases itself after 5
        // seconds.
        acquireWakeLock();
    }

    /* Register this as a sensor event listener. */
    private void registerSensors() {

        // The rotation vector is used alone when present; otherwise both fallback sensors must
        // exist. With neither, nothing is registered but azimuth and accuracy are still reset.
        if (rotationSensor != null) {
            sensorManager.registerListener(this,
                                           rotationSensor,
                                           SensorManager.SENSOR_DELAY_NORMAL);

        } else if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this,
                                           accelerometer,
                                           SensorManager.SENSOR_DELAY_NORMAL);
            sensorManager.registerListener(this,
                                           magnetometer,
                                           SensorManager.SENSOR_DELAY_NORMAL);

            // Initialize
            accelValues = null;
            magnetValues = null;
        }

        accuracy = 0;
        azimuth = 0;
    }

    /* Unregister from receiving sensor events. */
    private void unregisterSensors() {
        // Mirrors the registration test; unregisterListener(this) then removes this listener from
        // all sensors at once.
        if (rotationSensor != null
                || (accelerometer != null && magnetometer != null)){
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Reads the mode and stored MAC, and builds deviceInfo as manufacturer, model and MAC
     * separated by ';'.
     */
    private void loadPreferences() {
        // load mode (local or cloud)
        SharedPreferences settings = getSharedPreferences("LORDEDEX_SHARED_PREFS",
                                                          MODE_PRIVATE);
        if (settings != null) {
            // A missing key gives local mode.
            localMode = settings.getBoolean("a",
                                            true);
            // Empty until onDeviceAddressChanged first stores an address, so deviceInfo can end in
            // ";" with no MAC.
            String macAddr = settings.getString("d",
                                                "");
            setDeviceInfo(android.os.Build.MANUFACTURER +
                          ";" +
                          android.os.Build.MODEL +
                          ";" +
                          macAddr);
        }
    }

    /**
     * Turns the screen on and releases the lock 5 seconds later on a helper thread, so the caller
     * does not block.
     */
    private void acquireWakeLock() {
        PowerManager pm =
            (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A new lock is created on each call, so overlapping calls each hold and release their own
        // lock.
        final PowerManager.WakeLock mWakeLock =
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                           PowerManager.ACQUIRE_CAUSES_WAKEUP,
                           "lordedexWakeLock");
        /*
         * Acquire a wake lock. This turns the screen on and keeps it on until
         * the lock is released.
         */
        mWakeLock.acquire();

        // now with a separate thread that does nothing but releasing
        // the wake lock, so to make this method non-blocking
        new Thread() {

            @Override
            public void run() {
                try {
                    sleep(5000);
                    mWakeLock.release();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    @Override
    public void onReceiveRequest() {
        // Only local mode reacts; an audio test runs first when getTestResult returns 5, then
        // activities get the ready broadcast.
        if (localMode) {
            if (AudioLoopback.getInstance().getTestResult() == 5) {
                AudioLoopback.getInstance().runAudioTest();
            }
            notifyConnectionReady();
        }

    }

    @Override
    public void onResultCode(int code) {
        // Unlike most broadcasts here, "a" carries an int rather than a String, so receivers must
        // check "d" before reading it.
        Intent intent = new Intent("a");
        intent.putExtra("d", 17);
        intent.putExtra("a", code);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void onMeasurementResult(
        int origOrder,
        int detOrder,
        SyncResult rlt0,
        SyncResult rlt1) {

        // Both sync results must be present for success, the same rule reportMeasurement applies.
        boolean success;

        // measurement  fails without both sync results
        success = (rlt0 != null && rlt1 != null);

        // The UI is told about the result before it is sent to the peer.
        Intent intent = new Intent("a");
        intent.putExtra("d", 22);
        intent.putExtra("n", isGroupOwner);
        intent.putExtra("m", success);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        reportMeasurement(origOrder, detOrder, rlt0, rlt1);
    }

    /**
     * Looks up the peer by its session order and sends only if it is in the current peer list;
     * otherwise the command is dropped without notice. A null MAC also counts as not connected.
     */
    public void sendCommandByOrder(int toOrder, String command) {
        String macAddr = getMacForOrder(toOrder);
        if (isPeerConnected(macAddr)) {
            sendCommandToPeer(macAddr, command);
        }
    }

    public void dispatchMessage(Intent intent) {
        String msgType = intent.getStringExtra("msgType");

        // Matching uses contains, tested in this order, so the first substring that matches
        // decides the handler.
        if (msgType != null) {
            if (msgType.contains("discReq")) { // resp/init params
                handleParamsMessage(intent);
            } else if (msgType.contains("measReq")) { // measurement result
                handleMeasReply(intent);
            } else if (msgType.contains("capTimeReq")) { // clock drift adjustment
                handleCapTimeReply(intent);
            }
        }
    }

    public void releaseWakefulAfterDelay(final Intent intent, int delay) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, such as the main thread where onStartCommand runs.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
              releaseWakeful(intent);
          }
        }, delay);
    }

    // callback from demo activities
    public void onDemoReady(TestRun.SyncState state, boolean timedOut) {
        // Launches when idle, or again when a demo is already running for CARD. Example: a
        // LORDEDEX owner with no detection but timedOut opens the activity with p = -1 while
        // demoState stays 0, so the else branch then broadcasts failure and stops the demo.
        if (demoState == 0 || (demoState == 1 && acState)) {
            startDemoActivity(state, timedOut);
        }

        Intent intent = new Intent("a");
        intent.putExtra("d", 24);
        intent.putExtra("n", isGroupOwner);
        // demoState may have just been set to 1 by the call above; if it is still 0 and the wait
        // has not timed out, nothing is sent and the next call retries.
        if (demoState == 1) {
            // demo activity started,
            intent.putExtra("m", true);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            if (timedOut) {
                intent.putExtra("m", false);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                stopDemo();
            } // else ignore
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // WifiState callback
    @Override
    public void onWifiEnabledChanged(boolean enabled){

    }

    // WifiState callback
    @SuppressWarnings("unchecked")
    @Override
    public void onScanResults(Map<String, ArrayList<String>> pendingGroups){

        // Local mode ignores scan results, since only cloud registration uses them.
        if (!localMode) { // cloud mode
            if (syncReady) {
                registerGroups(pendingGroups);
                hasPendingGroups = false;
            } else {
                // keep only the latest groups and register them later
                this.pendingGroups = pendingGroups;
                // Only the latest groups are kept; markReady later registers them through
                // flushPendingGroups.
                hasPendingGroups = true; // saved and flush later
            }
        }
    }

    // P2pController.P2pCallback
    @Override
    public void onPeerListChanged(ArrayList<String> peerList) {

        this.peerList = peerList;

        if (localMode) {
            // In local mode any peer at all means connected; no check is made of who it is.
            if (peerList.size() > 0 ) {
                stopServiceDiscovery();

                if (Screen.values()[appType] == Screen.UNITY) {
                    MessageQueue.enqueue("UNITY_CONNECT_COMPLETE");
                } else {
                    Intent intent = new Intent("a");
                    intent.putExtra("d", 11);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }

                // The P2P group owner becomes order 0 and the other device order 1.
                isGroupOwner = P2pController.getInstance().isGroupOwner();
                order = isGroupOwner?0:1;
                Long groupTime = System.currentTimeMillis();
                // Both devices start from the same fixed label, so refCode checks on commands
                // match until the owner replaces it in reportMeasurement and the peer adopts it
                // from the measurement string.
                refCode = "1234";
                AudioLoopback.getInstance().startSession(isGroupOwner, appType);
                AudioLoopback.getInstance().setLabel(refCode);
                AudioLoopback.getInstance().setIndex(order);
                AudioLoopback.getInstance().setTime(groupTime);
                // Applies both configs and starts playback here, since startDemo starts playback
                // only in cloud mode.
                AudioLoopback.getInstance().applyDefaultConfig();
                AudioLoopback.getInstance().applyAlternateConfig();
                AudioLoopback.getInstance().startPlayback(0);
                startDemo();
            } else {
                if (Screen.values()[appType] == Screen.UNITY) {
                    MessageQueue.enqueue("UNITY_DISCONNECT_COMPLETE");
                } else {
                    Intent intent = new Intent("a");
                    intent.putExtra("d", 12);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
        } else {
            if (peerList.size() > 0 ) {

                for (int i = 0; i < peerList.size(); i++) {
                }

                // Builds the order list joined by ':'; for peers with orders 1 and 3 the queue
                // gets "UNITY_CONNECT_COMPLETE:1:3". A peer not in the device map appears as -1.
                if (Screen.values()[appType] == Screen.UNITY) {
                    String cmd = "";
                    for (int i = 0; i < peerList.size(); i++) {
                        cmd += findOrderByMac(peerList.get(i));
                        if (i != peerList.size() - 1)
                            cmd += ":";
                    }
                    MessageQueue.enqueue("UNITY_CONNECT_COMPLETE:" + cmd);

                } else {
                    // "f" holds the peer count and "g0" to "gN-1" the order of each peer, in peer
                    // list order.
                    Intent intent = new Intent("a");
                    intent.putExtra("d", 11);
                    intent.putExtra("f", peerList.size());
                    for (int i = 0; i < peerList.size(); i++) {
                        intent.putExtra("g"+i,
                                        findOrderByMac(peerList.get(i)));
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }

            } else {
                if (Screen.values()[appType] == Screen.UNITY) {
                    MessageQueue.enqueue("UNITY_DISCONNECT_COMPLETE");
                } else {
                    Intent intent = new Intent("a");
                    intent.putExtra("d", 12);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
        }

        // now retry the pending P2P connection if we haven't already done so
        if (hasPendingConnect && peerList.contains(pendingPeer)) {
            hasPendingConnect = false;
            P2pController.getInstance().sendFile(pendingCommand, pendingPeer);
        }
    }

    // P2pController.P2pCallback
    @Override
    public void onCommandReceived(
        String message,
        String remoteRefCode,
        int remoteOrder) {

        // In local mode a message beginning with the character 0 is a measurement string from
        // sendMessageMap and skips the refCode check. The start and stop commands, "3" and "4",
        // take the other branch.
        if (localMode && message.startsWith(Integer.toString(0))) { // measurement result
            // The non-owner adopts the owner's label so later refCode checks and its own reports
            // match.
            if (!isGroupOwner) {
                refCode = findParam(message.split(":"),
                                    "refCode");
                AudioLoopback.getInstance().setLabel(refCode);
            }
            handleMeasurementString(message);

        } else {
            // Any other command must carry the current session label, or it is dropped and
            // reported.
            if (!remoteRefCode.equals(refCode)) {
                // error, drop message
                FirebaseCrash.report(new Exception("onWifiDirectCommandReceived: bad refCode"));
            } else {
                // UNITY receives the raw message through MessageQueue; other screens get it as a
                // broadcast.
                if (Screen.values()[appType] == Screen.UNITY) {
                    MessageQueue.enqueue(message);
                } else {
                    Intent intent = new Intent("a");
                    intent.putExtra("d", 15);
                    intent.putExtra("a", message);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            }
        }
    }

    // P2pController.P2pCallback
    @Override
    public void onTransferFailed(String message) {
        // Passes the failed message to the UI under "c" with "d" = 14.
        Intent intent = new Intent("a");
        intent.putExtra("d", 14);
        intent.putExtra("c", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // P2pController.P2pCallback
    @Override
    public void onDeviceAddressChanged(String mac) {
        // save device mac
        if (deviceMac == null) {
            deviceMac = mac;
            // store device Id
            SharedPreferences settings = getSharedPreferences("LORDEDEX_SHARED_PREFS",
                                                              MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("d", deviceMac);
            // commit writes synchronously, so the address is stored before deviceInfo is rebuilt.
            editor.commit();
            setDeviceInfo(android.os.Build.MANUFACTURER +
                         ";" +
                         android.os.Build.MODEL +
                         ";" +
                         deviceMac);
        } else {
            // already set
            if (!deviceMac.equals(mac)) {
                FirebaseCrash.report(new Exception("onWifiDirectMacAddr: different mac address!!"));
            }
        } 
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // load device preferences
        loadPreferences();

        if (!localMode) {
            // messenger exists only in cloud mode, so every path that calls it (startDiscovery,
            // registerGroups, the measReq send) must run only then.
            messenger = new MessageClient(this);

            // get a credential from Google APIs
            cloudClient =
                com.google.a.a.b.a.a.b.a.a.a(this,
                                             "server:client_id:*** ENTER YOUR WEB CLIENT ID ***");

            // Safe to call before setClient at this point, since hasPendingGroups is still false
            // and flushPendingGroups then only broadcasts.
            markReady();
            messenger.setClient(cloudClient);
        }

        // The init results are not acted on; the service continues either way.
        if (!WifiState.getInstance().init(this)) {
        }

        if (!P2pController.getInstance().init(this,
                                          CallbackHandler.getInstance(),
                                          localMode,
                                          false)) {
        }
        // The handler gets its listener only after P2pController has been initialised.
        CallbackHandler.getInstance().setListener(P2pController.getInstance());

        // init audio context
        if (!AudioLoopback.getInstance().init(this)) {
            // popup error dialog
            Toast.makeText(this, "Error 001", Toast.LENGTH_LONG).show();
            FirebaseCrash.report(new Exception("LordedexService onCreate: ERROR initializing AudioContext!"));
        }

        // prepare sensors
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        // Each lookup returns null when the device lacks that sensor; registerSensors picks a
        // source from these.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (rotationSensor == null) {
        }

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (accelerometer == null) {
        }

        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (magnetometer == null) {
        }

        // Activities send commands on action "b"; the receiver is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).
            registerReceiver(commandReceiver,
                             new IntentFilter("b"));
    }

    private void handleIncomingRequest(String command) {
        // Split is done up front; field 1 is the target order for CONNECT and CMD, and a command
        // without it throws ArrayIndexOutOfBoundsException there.
        String command_[] = command.split(":");

        // Prefixes are tested in this order and none is a prefix of another, so each command
        // reaches one branch.
        if (command.startsWith("UNITY_SYNC_START")) {
            // UNITY requests always start this device as group owner, with no demo text.
            startDemoSession(true, Screen.UNITY.getCode(), null);

        } else if (command.startsWith("UNITY_END_DEMO")) {
            stopDemo();

        } else if (command.startsWith("UNITY_CONNECT")) {
            // Example: "UNITY_CONNECT:2" connects to the peer with order 2.
            connectToPeer(Integer.parseInt(command_[1]));

        } else if (command.startsWith("UNITY_DISCONNECT")) {
            stopDemo();

        } else if (command.startsWith("UNITY_CMD")) {
            // Local mode has one peer, so the whole command goes to it; cloud mode routes by
            // order, e.g. "UNITY_CMD:2:..." goes to order 2.
            if (localMode)
                sendCommandToFirstPeer(command);
            else {
                sendCommandByOrder(Integer.parseInt(command_[1]), command);
            }
        }
    }

    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast must carry extra "a"; a null command makes split throw in
            // handleIncomingRequest.
            String command = intent.getStringExtra("a");

            handleIncomingRequest(command);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, so it is checked before use.
        if (intent != null) {
            String extra = intent.getStringExtra("b");

            if (extra != null) {
                // Only intents marked "GCM" in extra "b" are handled; anything else only keeps the
                // service running.
                if (extra.equals("GCM")) {

                    GoogleCloudMessaging gcm =
                            GoogleCloudMessaging.getInstance(this);
                    // The getMessageType() intent parameter must be the intent you received
                    // in your BroadcastReceiver.
                    String messageType = gcm.getMessageType(intent);

                    /*
                     * Filter messages based on message type; only regular
                     * messages are dispatched.
                     */
                    if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    } else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    } else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                        // Only regular messages are dispatched; send errors and deleted-message
                        // notices are ignored.
                        dispatchMessage(intent);

                    }
                }
            }
        }

        // START_STICKY asks the system to restart the service after it is killed.
        return START_STICKY;
    }

    /**
     * return binder to communicate with the activities.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same binder.
        return binder;
    }

    @Override
    public void onDestroy() {

        // Network, P2P and audio resources are released before the receiver is removed.
        WifiState.getInstance().shutdown();
        P2pController.getInstance().shutdown();
        AudioLoopback.getInstance().releaseAll();
        unregisterSensors();
        LocalBroadcastManager.getInstance(this).
            unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    /**
     * SensorManager callback.
     *
     * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int).
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only the rotation vector reports accuracy here; with the fallback pair, accuracy comes
        // from each magnetometer event.
        if (sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            this.accuracy = accuracy;
        }
    }

    /**
     * SensorManager callback.
     *
     * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent).
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Fresh arrays on every event, so no partial result carries over between events.
        float[] rotMat = new float[9];
        float[] incMat = new float[9];
        float[] values = new float[3];
        boolean valid = true;

        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {

            // Copies only the first four components when the event carries more, so
            // getRotationMatrixFromVector gets the four-value form.
            if (event.values.length > 4) {
                float[] truncatedRotationVector = new float[4];
                System.arraycopy(event.values, 0, truncatedRotationVector, 0, 4);
                SensorManager.getRotationMatrixFromVector(rotMat,
                                                          truncatedRotationVector);
            } else {
                SensorManager.getRotationMatrixFromVector(rotMat, event.values);
            }

        } else {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                accelValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magnetValues = event.values.clone();
                accuracy = event.accuracy;
            }

            // Both readings are needed; getRotationMatrix can also return false, e.g. during free
            // fall, and the heading is then left unchanged.
            if (accelValues != null && magnetValues != null) {
                valid = SensorManager.getRotationMatrix(rotMat, incMat, accelValues,
                        magnetValues);
            } else {
                valid = false;
            }
        }

        if (valid) {
            SensorManager.getOrientation(rotMat, values);
            // getOrientation gives azimuth in radians from -π to π; adding 360 before the modulo
            // maps -90° to 270 and keeps 90° at 90.
            azimuth = (Math.round((float) Math.toDegrees(values[0])) + 360) % 360;
        }
    }

    public void sendCommandToPeer(String peerId, String data) {
        // The current refCode and order travel with the data; a failed send is only reported, not
        // retried.
        if (!P2pController.getInstance()
                          .sendCommand(data, peerId, refCode, order)) {
            FirebaseCrash.report(new Exception("sendCommandToPeer: failed"));
        }
    }

    public void startDemo() {
        // The UI learns of the start before playback and discovery begin.
        Intent intent = new Intent("a");
        intent.putExtra("d", 23);
        intent.putExtra("n", isGroupOwner);
        intent.putExtra("i", appType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // set to idle
        demoState = 0;

        Screen scr = Screen.values()[appType];
        if (scr == Screen.CARD) {
            acState = true;
        } else {
            acState = false;
        }

        // In local mode playback was already started in onPeerListChanged.
        if (!localMode) {
            if (isGroupOwner) {
                AudioLoopback.getInstance().startPlayback(100);
            } else {
                AudioLoopback.getInstance().startPlayback(0);
            }

            // Only these screens need a P2P link in cloud mode; the others rely on audio sync
            // alone.
            if (scr == Screen.AIMPAIR || scr == Screen.CAMERA
                    || scr == Screen.CAMCORDER || scr == Screen.PONG
                    || scr == Screen.SIDA || scr == Screen.CARD
                    || scr == Screen.UNITY) {

                startP2pDiscovery();
            }
        }
    }

    public void sendMessageMap(Map<String, Object> dataMap) {
        // The leading "0" marks the string as a measurement result; onCommandReceived tests for
        // this prefix in local mode. Entries follow in HashMap order, e.g.
        // "0:result=success:cap=3:refCode=1507423:...". The order does not matter because
        // findParam looks keys up by prefix. Keys and values must not contain ':' or '=', since
        // the receiver splits on both.
        String data = Integer.toString(0);

        Iterator<Map.Entry<String, Object>> it = dataMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();

            data += ":" + entry.getKey() + "=" + entry.getValue();
        }

        sendCommandToFirstPeer(data);
    }

    /**
     * Forwards the flag under "u" with "d" = 27.
     */
    public void broadcastAutoStart(boolean enabled) {
        Intent intent = new Intent("a");
        intent.putExtra("d", 27);
        intent.putExtra("u", enabled);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Same shape as broadcastAutoStart, with "d" = 28.
     */
    public void broadcastCardMode(boolean enabled) {
        Intent intent = new Intent("a");
        intent.putExtra("d", 28);
        intent.putExtra("u", enabled);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public int findOrderByMac(String macAddr) {
        // Checks orders 0 to 8 inclusive, nine in all, with order 0 read from ownDeviceInfo;
        // returns -1 when no order has that MAC. A null macAddr throws NullPointerException.
        for (int i = 0; i <= 8; i++) {
            String macAddr_ = getMacForOrder(i);
            if (macAddr.equals(macAddr_)) {
                return i;
            }
        }

        return -1;
    }

    public boolean startDiscovery() {
        boolean res = true;

        // With no saved scans nothing is sent: a rescan is forced and false goes back through
        // startDemoSession.
        if (WifiState.getInstance().getSavedScans().size() == 0) {
            WifiState.getInstance().forceRescan();
            res = false;
        } else {
            // group owner starts recording immediately
            AudioLoopback.getInstance().startSession(true, appType);
            AudioLoopback.getInstance().applyDefaultConfig();

            MeasurementParams p = AudioLoopback.getInstance().getConfig();

            CloudMessage cloudObj = new CloudMessage("discReq");
            cloudObj.put("appType", Integer.valueOf(appType));
            cloudObj.put("deviceInfo", deviceInfo);
            cloudObj.put("magnitude", Integer.valueOf(p.magnitude));
            cloudObj.put("startFreq", Integer.valueOf(p.startFreq));
            cloudObj.put("endFreq", Integer.valueOf(p.endFreq));
            cloudObj.put("durationMs", Integer.valueOf(p.durationMs));
            cloudObj.put("wuLenMs", Integer.valueOf(p.wuLenMs));
            cloudObj.put("cdLenMs", Integer.valueOf(p.cdLenMs));
            // "apCnt" gives the number of scan strings that follow as "wifi0" to "wifiN-1".
            cloudObj.put("apCnt", Integer.valueOf(WifiState.getInstance().getSavedScans().size()));

            // addition info for cloud messaging
            int ix = 0;
            for (String scanResult: WifiState.getInstance().getSavedScans()) {
                cloudObj.put("wifi" + Integer.toString(ix), scanResult);
                ix++;
            }

            // send
            messenger.discover(cloudObj, discoveryCallback);
        }

        return res;
    }

    /**
     * Used by every failure path; each step depends only on current state, so calling it twice
     * does no extra work beyond repeated P2P stop calls.
     */
    public void stopDemo() {

        // Audio is shut down only when running; sensors are unregistered only for CARD, the only
        // screen that registers them.
        if (AudioLoopback.getInstance().isRunning()) {
            AudioLoopback.getInstance().shutdown();
        }

        if (appType == Screen.CARD.getCode()) {
            unregisterSensors();
        }

        stopServiceDiscovery();
        stopP2p();
    }

    public void handleMeasurementString(String msg) {
        // Splitting on ':' gives fields such as "0", "result=success" and "0p00=12", which
        // findParam searches by key prefix; a missing key yields null and parseInt then throws
        // NumberFormatException.
        String[] cmd = msg.split(":");
        String rltS = findParam(cmd, "result");
        int origOrd = Integer.parseInt(findParam(cmd, "origOrder"));
        int detOrd = Integer.parseInt(findParam(cmd, "detOrder"));
        int cap = Integer.parseInt(findParam(cmd, "cap"));
        SyncResult rlt0 = null;
        SyncResult rlt1 = null;

        // Any result other than "success" leaves both results null, which completeRequest receives
        // as a failure.
        if (rltS.equals("success")) {
            // decode results
            for (int k = 0; k < 2; k++) {
                SyncResult rlt = new SyncResult(Integer.parseInt(findParam(cmd, Integer.toString(k)+"p00")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p01")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p10")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p11")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p20")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p21")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p30")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p31")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p40")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p41")),
                                                Integer.parseInt(findParam(cmd, Integer.toString(k)+"p5")));
                if (k == 0) {
                    rlt0 = rlt;
                } else {
                    rlt1 = rlt;
                }
            }
        }

        AudioLoopback.getInstance().completeRequest(origOrd, detOrd, cap, rlt0, rlt1);
    }

    public void sendStartCommand() {
        // The single digit "3" does not start with 0, so the peer treats it as an ordinary command
        // and checks its refCode.
        String cmd = Integer.toString(3);
        sendCommandToFirstPeer(cmd);
    }

    public void sendCommandToFirstPeer(String cmd) {
        // Only the first peer is ever addressed; nothing is sent when the list is empty.
        if (peerList.size() > 0) {
            sendCommandToPeer(peerList.get(0), cmd);
        }
    }

    public void sendStopCommand() {
        String cmd = Integer.toString(4);
        sendCommandToFirstPeer(cmd);
    }

    public boolean isPeerConnected(String mac) {
        // Also false for a null MAC, so getMacForOrder misses simply drop the command.
        return (peerList != null && peerList.contains(mac));
    }

    public void onConnectFailed(String errorCode) {
        // UNITY is told through MessageQueue; other screens get "d" = 21 with the error code.
        // Either way the demo is stopped.
        if (Screen.values()[appType] == Screen.UNITY) {
            MessageQueue.enqueue("UNITY_CONNECT_FAILED");
        } else {
            Intent intent = new Intent("a");
            intent.putExtra("d", 21);
            intent.putExtra("n", isGroupOwner);
            intent.putExtra("o", errorCode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }

        stopDemo();
    }

    public int getAudioState() {
        return AudioLoopback.getInstance().getTestResult();
    }

    public boolean hasPeers() {
        return peerList.size() > 0;
    }

    public boolean startP2pDiscovery() {
        boolean ok;
        // Local mode runs a P2P group session; in cloud mode the owner passes no target and waits,
        // while a non-owner connects to the device of order 0. Failure is reported and returned.
        if (localMode) {
            ok = P2pController.getInstance().startGroupSession();
        } else {
            ok = P2pController.getInstance().startConnection(
                    isGroupOwner,
                    (isGroupOwner?null:getMacForOrder(0)),
                    refCode);
        }
        if (!ok) {
            FirebaseCrash.report(new Exception("startP2pDiscovery: cannot start P2P service discovery!"));
        }

        return ok;
    }

    public void stopServiceDiscovery() {
        P2pController.getInstance().stopGroupSession();
    }

    public void stopP2p() {
        P2pController.getInstance().resetTransfer();
        P2pController.getInstance().cancelConnectAttempt();
    }

    public void flushPendingGroups(){
        Intent intent = new Intent("a");
        // The broadcast is sent even when nothing is pending.
        intent.putExtra("d", 31);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // register pending groups if there are any when we started this session
        if (hasPendingGroups) {
            registerGroups(pendingGroups);
            hasPendingGroups = false;
        }
    }

    /**
     * Opens the gate for onScanResults and registers any groups stored before this call.
     */
    public void markReady() {
        syncReady = true;
        if (syncReady)
            flushPendingGroups();
    }

    public void registerGroups(Map<String, ArrayList<String>> groups) {
        Iterator<String> it = groups.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            ArrayList<String> groups_ = groups.get(key);
            for (String group: groups_) {
            }
        }

        // One entry per scan group key plus "deviceInfo"; a group key named "deviceInfo" would be
        // overwritten. The reply goes to regCallback.
        CloudMessage msg = new CloudMessage("regReq");
        for (String key : groups.keySet()) {
            msg.put(key, groups.get(key));
        }
        msg.put("deviceInfo", deviceInfo);

        messenger.register(msg, regCallback);
    }

    public void connectToPeer(int toOrder) {
        // Order 0 is skipped, so this never starts a connection to order 0 by itself.
        if (toOrder != 0) {

            String macAddr = getMacForOrder(toOrder);
            // A missing MAC is only reported; no connection attempt is made.
            if (macAddr != null) {

                P2pController.getInstance().connectToPeer(macAddr);

            } else {
                // targeted service not found
                FirebaseCrash.report(new Exception("connectP2p: macAddr not found"));
            }
        }
    }

    public String getMacForOrder(int toOrder) {
        String deviceInfo_;

        // Order 0 comes from the initiator's info, every other order from the discovery map.
        if (toOrder == 0) {
            deviceInfo_ = ownDeviceInfo;
        } else {
            deviceInfo_ = deviceInfoByOrder.get(toOrder);
        }

        if (deviceInfo_ != null) {
            String[] deviceInfoArray = deviceInfo_.split(";");

            // third field is the mac address
            if (deviceInfoArray.length >= 3) {
                return deviceInfoArray[2];
            }
        }

        return null;
    }

    public void releaseWakeful(Intent intent) {
        WakefulHelper.completeWakefulIntent(intent);
    }

    /**
     * Sends "d" = 13 only; called from onReceiveRequest in local mode.
     */
    public void notifyConnectionReady() {
        Intent intent = new Intent("a");
        intent.putExtra("d", 13);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Sets up a session for this device; the return value is false when P2P discovery or cloud
     * discovery could not start.
     */
    public boolean startDemoSession(
        boolean isGroupOwner,
        int appType,
        String demoParam) {

        boolean ok = true;

        // Set first in both modes, since startDiscovery and the later callbacks read it.
        this.appType = appType;

        // Local mode starts P2P at once and leaves role and order to onPeerListChanged.
        if (localMode) {
            ok = startP2pDiscovery(); // always start immediately
        } else {
            this.isGroupOwner = isGroupOwner;
            if (this.appType == Screen.CARD.getCode())
                registerSensors();
            // The owner sends discovery at once; a non-owner waits for the initiator and
            // respondent params messages to learn its session and order.
            if (this.isGroupOwner) {
                // group owner is always order 0
                order = 0;

                if (this.appType == Screen.LORDEDEX.getCode()) {
                    this.demoParam = demoParam;
                }
                ok = startDiscovery();
            } else {
                if (this.appType == Screen.AIMFETCH.getCode()) {
                    SharedPreferences settings =
                            getSharedPreferences("LORDEDEX_SHARED_PREFS", MODE_PRIVATE);
                    if (settings != null) {
                        this.demoParam = settings.getString("c", "");
                    }
                }
            }
        }

        return ok;
    }

    public void startDemoActivity(
        TestRun.SyncState state,
        boolean timedOut) {

        // -1 means no detected peer; it is what a timed-out launch passes as "p".
        int toOrder = -1;
        // Each case launches its screen at most once per call and sets demoState to 1 when it
        // does; screens not listed do nothing.
        switch (Screen.values()[appType]) {
        case LORDEDEX:
            if (isGroupOwner) {
                boolean detected = state.isSignalDetected();
                // The LORDEDEX owner waits for detection or a timeout. On a timeout the activity
                // still opens, with p = -1 and q = false.
                if (!detected && !timedOut) {
                    break;
                }
                if (detected) {
                    toOrder = state.getOrder();
                    demoState = 1;//demo ready
                } // else timedout
                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.LordedexActivity"));
                intent.putExtra("n", true);
                intent.putExtra("p", toOrder);
                intent.putExtra("q", detected);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
            // The LORDEDEX non-owner only shows a notification, and only when text was received;
            // the demo is then stopped.
            if (!pendingText.equals("")) {
                showNotification(pendingText);
                demoState = 1;
                // we are done here. stop demo to save resources
                stopDemo();
            }
            break;
        case AIMFETCH:
            // The AIMFETCH non-owner launches nothing; it only supplies text through
            // reportMeasurement.
            if (isGroupOwner) {
                boolean detected = state.isSignalDetected();
                if (!detected && !timedOut) {
                    break;
                }
                if (detected) {
                    toOrder = state.getOrder();
                    demoState = 1;//demo ready
                } // else timedout

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.AimfetchActivity"));
                intent.putExtra("n", true);
                intent.putExtra("p", toOrder);
                intent.putExtra("q", detected);
                intent.putExtra("v", pendingText);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            break;
        case AIMPAIR:
            {
                // Both roles launch AIMPAIR, using pair detection rather than signal detection.
                boolean detected = state.isPairDetected();
                if (!detected && !timedOut) {
                    break;
                }
                if (detected) {
                    toOrder = state.getOrder();
                    demoState = 1;//demo ready
                } // else timedout

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.AimpairActivity"));
                intent.putExtra("n", isGroupOwner);
                intent.putExtra("p", toOrder);
                intent.putExtra("q", detected);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            }
        case SIDA:
            // SIDA, MEDIA_PLAYER, AUDIO_PLAYER, RECORDER, CAMERA, PONG and UNITY act only on a
            // detected sync and otherwise wait for the next onDemoReady.
            if (state.isSyncDetected()) {
                demoState = 1;//demo ready
                int fromOrder = state.getOrder();
                int intv = state.getInterval();

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.sida.SidaActivity"));
                intent.putExtra("n", isGroupOwner);
                intent.putExtra("p", fromOrder);
                intent.putExtra("r", intv);
                intent.putExtra("w0",
                                AudioLoopback.getInstance().
                                    getSignalTime(fromOrder,
                                                  intv));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // else wait until the next one
            break;
        case CARD:
            // CARD also passes both orders, the backoff and the received text, and uses SINGLE_TOP
            // so repeated calls allowed by acState reach the existing activity.
            if (state.isSyncDetected()) {
                demoState = 1;//demo ready
                int toDeviceOrder = state.getOrder();
                int intv = state.getInterval();
                int backoff = state.getBackoff();

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.card.CardActivity"));
                intent.putExtra("n", isGroupOwner);
                intent.putExtra("r", intv);
                intent.putExtra("w0",
                                AudioLoopback.getInstance().
                                    getSignalTime(toDeviceOrder,
                                                  intv));
                intent.putExtra("w1",
                                AudioLoopback.getInstance().
                                    getLatency(toDeviceOrder,
                                               intv));
                intent.putExtra("x0", order);
                intent.putExtra("x1", toDeviceOrder);
                intent.putExtra("y", backoff);
                intent.putExtra("v", pendingText);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            break;
        case MEDIA_PLAYER:
            if (state.isSyncDetected()) {
                demoState = 1;//demo ready
                int fromOrder = state.getOrder();
                int intv = state.getInterval();

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.MediaPlayerActivity"));
                intent.putExtra("n", isGroupOwner);
                intent.putExtra("p", fromOrder);
                intent.putExtra("r", intv);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // else wait until the next one
            break;
        case AUDIO_PLAYER:
            if (state.isSyncDetected()) {
                demoState = 1;//demo ready
                int fromOrder = state.getOrder();
                int intv = state.getInterval();

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.AudioPlayerActivity"));
                intent.putExtra("n", isGroupOwner);
                intent.putExtra("p", fromOrder);
                intent.putExtra("r", intv);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // else wait until the next one
            break;
        case RECORDER:
            if (state.isSyncDetected()) {
                demoState = 1;//demo ready
                int fromOrder = state.getOrder();
                int intv = state.getInterval();

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.RecorderActivity"));
                intent.putExtra("n", isGroupOwner);
                intent.putExtra("p", fromOrder);
                intent.putExtra("r", intv);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // else wait until the next one
            break;
        case CAMERA:
            if (state.isSyncDetected()) {
                demoState = 1;//demo ready
                int fromOrder = state.getOrder();
                int intv = state.getInterval();

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.CameraActivity"));
                intent.putExtra("n", isGroupOwner);
                intent.putExtra("p", fromOrder);
                intent.putExtra("w0",
                                AudioLoopback.getInstance().
                                    getSignalTime(fromOrder,
                                                  intv));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

            }
            // else wait until the next one
            break;
        case CAMCORDER:
            if (state.isSyncDetected()) {
                int fromOrder = state.getOrder();
                int intv = state.getInterval();

                // make sure sync time is avaliable, otherwise don't even try to
                // start camcorder activity
                Long deltaTime = AudioLoopback.getInstance().getSignalTime(fromOrder,
                                                                           intv);
                // A signal time of -1 means it is unavailable; demoState stays 0 and the failure
                // is reported, so a later sync can try again.
                if (deltaTime.longValue() != -1L) {
                    demoState = 1;//demo ready

                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName(this.getPackageName(),
                                                          "com.lordedex.demo.CamcorderActivity"));
                    intent.putExtra("n", isGroupOwner);
                    intent.putExtra("p", fromOrder);
                    intent.putExtra("w0", deltaTime);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                }
                FirebaseCrash.report(new Exception("startDemo: sync time not set, cannot start"));
            }
            // else wait until the next one
            break;
        case PONG:
            if (state.isSyncDetected()) {
                demoState = 1;//demo ready
                int fromOrder = state.getOrder();
                int intv = state.getInterval();

                Intent intent = new Intent();
                intent.setComponent(new ComponentName(this.getPackageName(),
                                                      "com.lordedex.demo.pong.PongActivity"));
                intent.putExtra("n", isGroupOwner);
                intent.putExtra("p", fromOrder);
                intent.putExtra("w0",
                                AudioLoopback.getInstance().
                                    getSignalTime(fromOrder,
                                                      intv));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // else wait until the next one
            break;
        case UNITY:
            if (state.isSyncDetected()) {
                demoState = 1;//demo ready
                int fromOrder = state.getOrder();
                int intv = state.getInterval();
                // Sends the sync time as text, e.g. order 1 with signal time 250 gives
                // "UNITY_SYNC_COMPLETE:1:250".
                MessageQueue.enqueue("UNITY_SYNC_COMPLETE:" +
                                     Integer.toString(fromOrder) + ":" +
                                     Long.toString(AudioLoopback.getInstance().
                                        getSignalTime(fromOrder,
                                                      intv)));
            }
            // else wait until the next one
            break;
        default:
            break;
        }
    }
}
