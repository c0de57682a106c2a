/*
 * A thin singleton front for the network layer. init, logout, disconnect and the IP and port
 * accessors pass straight to the NetMQTT singleton. Each request method wraps its work in a
 * Runnable task and starts it on a new thread, so callers return before the request finishes.
 */
package com.miraro.chatbot.controller;

import android.content.Context;

import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.sfsapi.GetUSIStateTask;
import com.miraro.chatbot.core.sfsapi.SendMsgTask;
import com.miraro.chatbot.core.sfsapi.SendRequestTask;
import com.miraro.chatbot.net.AbstractMsgCommand;

public final class NetController {
   private NetController() {

    }

    public static NetController getInstance() {
        return NetController.LazyHolder.instance;
    }

    /**
     * Must run before sendHttpRequest or getUSIStateRequest, because both check NetMQTT.isInited.
     */
    public void init() {
        NetMQTT.getInstance().init();
    }

    /**
     * Unlike the two methods below, this one does not check whether NetMQTT is initialized.
     */
    public void sendClientRequest(AbstractMsgCommand msg){
        SendMsgTask task = new SendMsgTask(msg);
        Thread thread = new Thread(task,"窗口一");
        thread.start();
    }

    public void sendHttpRequest(Context context,String deviceId) {
        // When the network layer is not initialized, the request is dropped without an error or a
        // retry.
        if(NetMQTT.getInstance().isInited()){
            SendRequestTask task = new SendRequestTask(context);
            Thread thread = new Thread(task,"窗口一");
            thread.start();
        }
    }

    public void getUSIStateRequest(Context context, String faqId) {
        if(NetMQTT.getInstance().isInited()){
            GetUSIStateTask task = new GetUSIStateTask(context,faqId);
            Thread thread = new Thread(task,"窗口一");
            thread.start();
        }

    }


    public void logout() {
        NetMQTT mqtt = NetMQTT.getInstance();
        if(mqtt != null){
            mqtt.logout();
        }
    }

    public void disconnect(){
        NetMQTT mqtt = NetMQTT.getInstance();
        if(mqtt != null){
            mqtt.disconnect();
        }
    }

    public String getIP(){
      return   NetMQTT.getInstance().getIP();
    }

    public int getPort(){
        return NetMQTT.getInstance().getPort();
    }

    public void setIP(String ip){
        NetMQTT.getInstance().setIP(ip);
    }

    public void setPort(int port){
        NetMQTT.getInstance().setPort(port);
    }


    private static class LazyHolder {
        private static final NetController instance = new NetController();



    }
}
