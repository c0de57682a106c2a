/*
 * Background task that opens the MQTT connection through the NetMQTT singleton, choosing between
 * its two connect methods by the type given at construction.
 */
package com.miraro.chatbot.core.sfsapi;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;

public class RunTask implements Runnable {

    private int type;

    public RunTask(int type) {
        this.type = type;
    }

    @Override
    public void run() {
        // Catching Throwable keeps a failed connect from ending the executing thread with an
        // exception; the error is only printed.
        try {
            NetMQTT mqtt = NetMQTT.getInstance();
            new StringBuilder().append("RunTask connect to server IP = ").append(NetMQTT.getIP())
                    .append("\n Port = ").append(NetMQTT.getPort())
                    .append("\n DeviceId = ").append(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
            // Type 1 selects connectVip; every other value uses connect.
            if(type == 1) {
                mqtt.connectVip();
            }
            else {
                mqtt.connect();
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
