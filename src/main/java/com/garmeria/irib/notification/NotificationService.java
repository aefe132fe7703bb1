/*
 * A background service that keeps an MQTT connection subscribed to news/all and hands arriving
 * messages to MqttMessageHandler. Every start command registers a connectivity receiver once and
 * rebuilds the client through connect(), which connects and subscribes on a new thread. On a
 * connectivity change, the receiver either reconnects the existing client and subscribes again
 * after a delay, or rebuilds the client. These paths share the client field with onDestroy, which
 * closes the client and then sends a broadcast.
 */
package com.garmeria.irib.notification;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class NotificationService extends Service {
    private MqttClient client;
    /**
     * Generated once per service instance and reused by every client that connect() builds.
     */
    private String clientId=MqttClient.generateClientId();
    private NetworkChangeReceiver receiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("mqtt","start service");
        try {
            registerNetworkReceiver();
            connect();
        } catch (MqttException e) {
            Log.i("mqtt","start error "+e.getMessage());
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then runs again with a null intent, which is not read here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i("mqtt","destroy called");
        unregisterNetworkReceiver();
        if(client!=null){
            try {
                // Zero quiesce and wait times drop the connection at once without waiting for
                // in-flight work, and close() then releases the client.
                client.disconnectForcibly(0, 0, false);
                client.close();
                Log.i("mqtt","destroy successfully");
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("mqtt","destroy error "+e.getMessage());
            }
        }
        // Sent on every destroy, whether or not closing the client succeeded.
        Intent intent1=new Intent();
        intent1.setAction("MQTT.YouWillNeverKillMe");
        sendBroadcast(intent1);
    }

    void reconnectIfOnline() throws MqttException {
        if(isOnline()){
            // A client that exists but has dropped is reconnected in place. A client that is
            // absent, or still connected, is replaced through connect().
            if((client!=null) && !client.isConnected()) {
                client.reconnect();
                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Default connect options start a clean session, so the subscription
                            // is renewed after giving the reconnect 5 seconds. If the client is
                            // still not connected by then, no subscription is made until the next
                            // attempt.
                            Thread.sleep(5000);
                            if (client.isConnected()) {
                                client.subscribe("news/all");
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.i("mqtt","subscribe failed1");
                        } catch (MqttException e) {
                            e.printStackTrace();
                            Log.i("mqtt","subscribe failed2");
                        }
                    }
                })).start();
                Log.i("mqtt","reconnect called");
            }else{
                connect();
            }
        }
    }

    private void connect() throws MqttException {
        final MqttConnectOptions options=new MqttConnectOptions();
        // Timeout 0 makes connect wait with no time limit, and keep-alive pings every 30 seconds
        // let a dead link be noticed.
        options.setConnectionTimeout(0);
        options.setKeepAliveInterval(30);
        // Any earlier client is forcibly dropped and closed first, so two connections never share
        // clientId.
        if(client!=null){
            client.disconnectForcibly(0, 0, false);
            client.close();
        }
        // The broker URL comes from the irib.mqtt.url system property, with a built-in default.
        // MemoryPersistence keeps in-flight state only in memory.
        client=new MqttClient(System.getProperty("irib.mqtt.url", "tcp://203.0.113.1:1883"), clientId,new MemoryPersistence());
        client.setCallback(new MqttMessageHandler(NotificationService.this));
        //connect off the main thread: a broker that is unreachable or slow to answer must not freeze it
        final MqttClient connecting=client;
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This works on the local copy taken before the thread started, so a later
                    // connect() that replaces the field does not redirect this attempt.
                    connecting.connect(options);
                    connecting.subscribe("news/all");
                    Log.i("mqtt","subscribe called");
                } catch (MqttException e) {
                    e.printStackTrace();
                    Log.i("mqtt","connect error "+e.getMessage());
                }
            }
        })).start();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        boolean online=netInfo != null && netInfo.isConnected();
        Log.i("mqtt","check online: "+online);
        return online;
    }

    private void registerNetworkReceiver() {
        Log.i("mqtt","register broadcast");
        // The null check keeps repeated start commands from registering a second receiver.
        if(receiver==null) {
            receiver=new NetworkChangeReceiver();
            registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void unregisterNetworkReceiver() {
        Log.i("mqtt","unregister broadcast");
        if(receiver!=null) {
            unregisterReceiver(receiver);
            receiver=null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the main thread for each CONNECTIVITY_ACTION broadcast. The partial wake lock keeps
     * the CPU awake only until onReceive returns, while the connect and subscribe threads it
     * starts keep running after the release.
     */
    private class NetworkChangeReceiver extends BroadcastReceiver {
        @SuppressLint("Wakelock")
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.i("mqtt","Recived Broadcast");
            PowerManager power= (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock=power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"app:mqttservice");
            lock.acquire();
            Log.i("mqtt","lock aquire");
            if(isOnline()){
                try {
                    reconnectIfOnline();
                } catch (MqttException e) {
                    e.printStackTrace();
                    Log.i("mqtt","reconnect error "+e.getMessage());
                }
            }
            lock.release();
            Log.i("mqtt","lock released");
        }
    }
}
