/*
 * Receives MQTT callbacks for NotificationService. Each arrived message's payload text goes to a
 * new NotificationFetcher, which syncs it on the callback thread; a lost connection is only
 * logged.
 */
package com.garmeria.irib.notification;

import android.content.ContextWrapper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MqttMessageHandler implements MqttCallback {
    private final ContextWrapper context;

    public MqttMessageHandler(NotificationService context) {
        this.context = context;
    }

    @Override
    public void connectionLost(Throwable cause) {
        // Nothing reconnects here; NotificationService reconnects on network changes or on a new
        // start command.
        cause.printStackTrace();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        new NotificationFetcher(context, message.toString()).syncNotifications();
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

}
