/*
 * Holds the chat SDK's process-wide session state in one lazily built instance: host app settings
 * in a ManufacturerInfo, user and device details, evaluation data, an unread message count and
 * several public flags that other classes read and write directly. init copies the host's
 * configuration map into that state. When it is given an Activity, init also registers that
 * Activity with ChatServiceActivity, prepares ElvaData, sets the device id, starts the network
 * layer and fetches the advertising id on a background thread. sendInitRequest relies on init
 * having registered an Activity and does nothing before that.
 */
package com.miraro.chatbot.controller;

import android.app.Activity;
import android.content.SharedPreferences;

import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.model.DeviceInfo;
import com.miraro.chatbot.model.EvaluationInfo;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.model.UserInfo;
import com.miraro.chatbot.utils.AdvertisingIdClient;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.Map;

public final class ElvaServiceController {
    private UserInfo userInfo = new UserInfo();
    private DeviceInfo deviceInfo = new DeviceInfo();
    private ManufacturerInfo manufacturerInfo = new ManufacturerInfo();
    public boolean permissionFlag = true;
    public boolean SSIFlag = false;
    public String SSIUrl = "";
    private EvaluationInfo evaluationInfo;
    private boolean evaluationFlag;
    /**
     * Changed directly through this public field or through the accessors below, and no bounds are
     * enforced on it.
     */
    public int unReadMsgAmount = 0;
    private SharedPreferences dataStorage;
    public boolean hasSendConversation;
    public boolean useDeviceId;
    /**
     * Starts true. SendFaqTask sets it to false while it writes FAQ data and back to true when it
     * finishes, whether or not it succeeded.
     */
    public boolean hasSaveFaq = true;

    /**
     * Private so that the only instance is the one LazyHolder creates.
     */
    private ElvaServiceController() {
    }

    /**
     * LazyHolder is initialized by the JVM on the first call, so the instance is built once and
     * only when first needed, even with concurrent callers.
     */
    public static ElvaServiceController getInstance() {
        return LazyHolder.instance;
    }

    public boolean isEvaluationFlag() {
        return evaluationFlag;
    }

    public void setEvaluationFlag(boolean evaluationFlag) {
        this.evaluationFlag = evaluationFlag;
    }

    public EvaluationInfo getEvaluationInfo() {
        return evaluationInfo;
    }

    public void setEvaluationInfo(EvaluationInfo evaluationInfo) {
        this.evaluationInfo = evaluationInfo;
    }

    public int getUnReadMsgAmount() {
        return unReadMsgAmount;
    }

    public void setUnReadMsgAmount(int unReadMsgAmount) {
        this.unReadMsgAmount = unReadMsgAmount;
    }

    /**
     * Adds amount to the current count, so a negative amount lowers it; for example, a count of 3
     * followed by addUnReadMsgAmount(2) gives 5.
     */
    public void addUnReadMsgAmount(int amount) {
        this.unReadMsgAmount = this.unReadMsgAmount + amount;
    }

    public ManufacturerInfo getManufacturerInfo() {
        return manufacturerInfo;
    }

    public void setManufacturerInfo(ManufacturerInfo manufacturerInfo) {
        this.manufacturerInfo = manufacturerInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Writes into whichever ManufacturerInfo is current, so after setManufacturerInfo the value
     * goes to the replacement object.
     */
    public void setGameInfo(String gameInfo) {
        this.getManufacturerInfo().setGameName(gameInfo);
    }

    public void setAppId(String appId) {
        this.getManufacturerInfo().setAppId(appId);
    }


    /**
     * 初始化ELVA SDK
     */
    public void init(Activity activity,Map<String, String> map){
        // A key missing from the map yields null, and that null is stored as it is.
        String appSecret = map.get("appSecret");
        String domain = map.get("domain");
        String appId = map.get("appId");
        String hostPackageName = map.get("hostPackageName");
        String hostAppVersion = map.get("hostAppVersion");
        String hostApplicationName = map.get("hostApplicationName");
        //保存接入参数用于各处使用
        this.getManufacturerInfo().setAppKey(appSecret);
        this.getManufacturerInfo().setDomain(domain);
        this.getManufacturerInfo().setAppId(appId);
        this.getManufacturerInfo().setHostAppName(hostApplicationName);
        this.getManufacturerInfo().setHostAppVersion(hostAppVersion);
        this.getManufacturerInfo().setHostPackageName(hostPackageName);

        // Without an Activity only the configuration above is kept; no device id, network setup or
        // advertising id lookup takes place.
        if (activity != null){

            ChatServiceActivity.setActivity(activity);
            ElvaData data = ElvaData.getInstance();
            try {
                data.init();
                // If setDeviceId succeeds but saveAppId then throws, the catch below overwrites
                // the device id with an empty string.
                ElvaServiceController.getInstance().getDeviceInfo().setDeviceId(data.getSysUUID());
                // The app id is saved only when it is non-empty.
                if(!CommonUtils.isEmpty(appId)){//保存appId到SP
                    data.saveAppId(appId);
                }
            } catch (Exception e) {
                ElvaServiceController.getInstance().getDeviceInfo().setDeviceId("");
                e.printStackTrace();
            }
            // This runs even when the data setup above failed.
            NetController.getInstance().init();
            System.out.println("Elva init------");

            //异步获取GoogleAdID
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ChatServiceActivity.getActivity());
                        String advertiseId = adInfo.getId();
                        adInfo.isLimitAdTrackingEnabled();
                        ElvaServiceController.this.getDeviceInfo().setAdvertiseId(advertiseId);
                    } catch (Exception e) {
                        // On any failure the advertise id keeps its previous value.
                        return;
                    }
                }
            });
            thread.start();
        }
    }

    /**
     * 设置SDK语言
     */
    public void setUserLanguage(String language){
        ElvaData.getInstance().setUserLanguage(language);
    }

    /**
     * 发送初始化请求
     */
    public void sendInitRequest(){
        // The Activity is null until init has been called with one, and in that case no request is
        // sent.
        if(ChatServiceActivity.getActivity() != null) {
            NetController.getInstance().sendHttpRequest(ChatServiceActivity.getActivity(),this.getDeviceInfo().getDeviceId());
        }
    }

    private static class LazyHolder {
        private static final ElvaServiceController instance = new ElvaServiceController();
    }


}
