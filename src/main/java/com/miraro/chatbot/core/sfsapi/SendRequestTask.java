/*
 * Performs the startup request that tells the client where its servers are. It posts the app
 * identity, device id, SDK version and phone info. It then copies the reply's broker address and
 * its upload, show, FAQ and log URLs into NetMQTT's static settings, along with the topic prefix
 * and chat length. If a FAQ data URL arrived, a FAQ sync thread is started, and the phone info is
 * kept for log uploads.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.handler.SendFaqTask;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.core.mqtt.TopicInfo;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.SendLogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SendRequestTask implements Runnable {

    private Context context;

    public SendRequestTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            String urlStr = Constants.SDK_INIT_URL_FORMAL;
            Map<String, String> dataMap = new HashMap<String, String>();
            ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
            dataMap.put("appId", manufacturerInfo.getAppId());
            dataMap.put("appKey", manufacturerInfo.getAppKey());
            dataMap.put("domain", manufacturerInfo.getDomain());
            dataMap.put("deviceid",ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
            dataMap.put("sdkVersion",Constants.SDK_VERSION);
            String gameInfo = NetMQTT.getPhoneInfoForWeb(context).toString();
            dataMap.put("gameInfo",gameInfo);
            HttpURLData httpURLData = new HttpURLData(urlStr);
            httpURLData.sendPostHttpRequest(dataMap);
            String responseStr = httpURLData.getResponseData();
            if(!TextUtils.isEmpty(responseStr)) {
                JSONObject resultObj = new JSONObject(responseStr);
                // All seven required fields are read before anything is applied, so a missing one
                // throws into the catch and leaves every setting unchanged.
                String ip = resultObj.getString("svrip");
                String port = resultObj.getString("svrport");
                String uploadImgUrl = resultObj.getString("upload");
                String showUrl = resultObj.getString("show_url");
                String faqDataUrl = resultObj.getString("faqdata");
                String logUrl = resultObj.getString("point");
                String topic = resultObj.getString("topic");
                // chatLength is optional; if it is absent or empty, the current value is kept,
                // which is 200 unless it was set before.
                if(resultObj.has("chatLength")) {
                    String chatLength = resultObj.getString("chatLength");
                    if(!TextUtils.isEmpty(chatLength)) {
                        ElvaData.setChatLength(Integer.parseInt(chatLength));
                    }
                }
                // An empty topic keeps the existing prefix.
                if(!TextUtils.isEmpty(topic)) {
                    TopicInfo.setTopic(topic);
                }
                NetMQTT.setShowUrl(showUrl);
                NetMQTT.setIP(ip);
                // A non-numeric port throws here after the show URL and IP were already set,
                // leaving the upload, FAQ and log URLs as they were.
                NetMQTT.setPort(Integer.parseInt(port));
                NetMQTT.setUploadUrl(uploadImgUrl);
                NetMQTT.setFaqDataUrl(faqDataUrl);
                NetMQTT.setLogUrl(logUrl);
                System.out.println("SendRequestTask result:" + responseStr);
                // Checks the URL just stored, so FAQ sync starts only when this reply supplied
                // one.
                if(!CommonUtils.isEmpty(NetMQTT.getFaqDataUrl())) {
                    new Thread(new SendFaqTask()).start();
                }
                SendLogUtil.setGameInfo(gameInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
