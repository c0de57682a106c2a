/*
 * Keeps one shared MQTT session between the app and a chat server, and builds the FAQ, upload and
 * log URLs from static settings. connectToServer derives topics and a client id from the user or
 * device id and the app id, connects, subscribes, and sends a login command from the connect
 * callback. Outgoing commands are published on per-command topics, and any that expect a reply
 * wait in a static map keyed by command name. MsgListener turns each incoming publication into a
 * command name plus parsed parameters and passes it to onResponse, which updates the chat screen
 * or runs the waiting command's handler. init() must be called first, because sendLoginCommand
 * does nothing until it has been.
 */
package com.miraro.chatbot.core.mqtt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.facebook.device.yearclass.YearClass;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.net.AbstractMsgCommand;
import com.miraro.chatbot.net.command.CBLoginCommand;
import com.miraro.chatbot.net.command.CBLogoutCommand;
import com.miraro.chatbot.net.command.VipChatResponse;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.DeviceUtils;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.Listener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single instance created through LazyHolder; host, port and URLs are static, so setting them
 * affects every later connect and URL build.
 */
public class NetMQTT {
    /**
     * Host used by the next connectToServer call; changing it does not touch a connection that is
     * already open.
     */
    private static String mIp = "203.0.113.10";
    private static int mPort = Constants.MQTT_SERVER_PORT;
    private static String uploadUrl = "";
    public static boolean debug = false;
    public boolean isInited;
    private CallbackConnection connection;
    private TopicInfo topicInfo;
    private boolean haveLogin;
    /**
     * Commands waiting for a reply, keyed only by command name, so a second command with the same
     * name replaces the first; entries are removed when onResponse handles a reply with that name.
     */
    private static Map<String, AbstractMsgCommand> sendList = new HashMap<String, AbstractMsgCommand>();
    /**
     * Set true by MsgListener.onConnected; cleared by onDisconnected, disconnect() and a failed
     * connect.
     */
    private boolean connected;
    /**
     * Returned by getE_type only while connected; otherwise getE_type reports "disconnect".
     */
    private String e_type = "";
    /**
     * Chooses the login "type": 2 when true, 1 when false.
     */
    private boolean vipChat;
    /**
     * Counts consecutive disconnects; onConnected resets it, and MsgListener logs out once it
     * passes 5.
     */
    private int reConnectCount;
    /**
     * Base of every FAQ URL built by getFAQUrl.
     */
    private static String showUrl = Constants.SHOW_URL;
    private static String faqDataUrl = "";
    private static String logUrl = "";

    public static void setUploadUrl(String url) {
        uploadUrl = url;
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    private NetMQTT() {
    }

    public static String getFaqDataUrl() {
        return faqDataUrl;
    }

    public static void setFaqDataUrl(String url) {
        faqDataUrl = url;
    }

    public static String getLogUrl() {
        return logUrl;
    }

    public static void setLogUrl(String url) {
        logUrl = url;
    }

    public static String getFAQsUrl() {
        return getFAQUrl(1);
    }

    /**
     * Example: with language "en", app id "A1" and section "7", this yields showUrl +
     * "?type=2&l=en&appid=A1&sectionid=7"; the values are concatenated as they are, without
     * encoding.
     */
    public static String getFAQSectionUrl(String sectionid) {
        return getFAQUrl(2) + "&sectionid=" + sectionid;
    }

    public static String getSingleFAQUrl(String faqid) {
        return getFAQUrl(3) + "&faqid=" + faqid;
    }

    /**
     * The type number picks the listing: 1 for all FAQs, 2 for one section and 3 for one FAQ, as
     * used by the three public builders above.
     */
    private static String getFAQUrl(int type) {
        String language = ElvaData.getInstance().getUserLanguage();
        String appID = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        return showUrl + "?type=" + type + "&l=" + language + "&appid=" + appID;
    }

    public static void setShowUrl(String url) {
        showUrl = url;
    }

    /**
     * The JVM initializes this holder once, when getInstance first reads it, which creates the
     * single instance lazily.
     */
    private static class LazyHolder {
        private static final NetMQTT instance = new NetMQTT();
    }

    public static synchronized NetMQTT getInstance() {
        return LazyHolder.instance;
    }

    /**
     * 让mqtt 初始化并可以开始启用
     */
    public void init() {
        // sendLoginCommand checks this flag and sends nothing while it is false.
        isInited = true;
        // A fresh init means no login has been acknowledged yet.
        haveLogin = false;
    }

    public boolean getHaveLogin() {
        return haveLogin;
    }

    public boolean isInited() {
        return isInited;
    }

    public static String getIP() {
        return mIp;
    }

    public static void setIP(String ip) {
        mIp = ip;
    }

    public static int getPort() {
        return mPort;
    }

    public static void setPort(int port) {
        NetMQTT.mPort = port;
    }

    public String getE_type() {
        // Reports "disconnect" whenever the connected flag is false, whatever e_type holds.
        return !connected ? "disconnect" : this.e_type;
    }

    public void connect() {
        this.connectToServer();
        // The flag is set after connectToServer has only scheduled the connect; sendLoginCommand
        // reads it later, from the connect callback. If a connection is already up, only the flag
        // changes, and it applies to the next login.
        this.vipChat = false;
    }

    public void connectVip() {
        this.connectToServer();
        this.vipChat = true;
    }

    public void connectToServer() {
        // Calling this again while connected returns early, so a second client is never created
        // over a live one.
        if (connected && connection != null) {
            return;
        }
        String gameUid = ElvaServiceController.getInstance().getUserInfo().getUserId();
        // A null or empty user id falls back to the device id; that value still forms the client
        // id even when useDeviceId picks the topic identity.
        if (gameUid == null || gameUid.equals("")) {
            gameUid = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
        }
        String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
        // The topic identity is the device id when useDeviceId is set, otherwise the (possibly
        // fallback) user id.
        if (ElvaServiceController.getInstance().useDeviceId) {
            topicInfo = new TopicInfo(ElvaServiceController.getInstance().getDeviceInfo().getDeviceId(), appId);
        } else {
            topicInfo = new TopicInfo(gameUid, appId);
        }
        MQTT mqtt = new MQTT();
        try {
            // Under MQTT, the broker publishes this will message to the logout topic if the client
            // drops without a clean disconnect.
            mqtt.setWillTopic(topicInfo.getClientNormalTopic() + "/logout");
            mqtt.setWillMessage("{'type':3}");
            if (mPort != 1883) {
                // SSLContext.init with null managers uses the platform's default key and trust
                // managers.
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, null, new SecureRandom());
                mqtt.setSslContext(ssl);
                mqtt.setHost("ssl://" + mIp + ":" + mPort);
            } else {
                mqtt.setHost(mIp, mPort);
            }
            // The broker credentials are the app id, with CommonUtils.md5 of the app id as the
            // password.
            mqtt.setUserName(appId);
            mqtt.setPassword(CommonUtils.md5(appId));
            // Example: app id "A1" and uid "42" give client id "android_A1_42".
            mqtt.setClientId("android_" + appId + "_" + gameUid);
            // MQTT 3.1 caps client ids at 23 characters; this one is longer with a device id
            mqtt.setVersion("3.1.1");
            // The library itself retries up to 5 times for the first connect and for each
            // reconnect, and reports every drop to MsgListener.
            mqtt.setConnectAttemptsMax(5L);
            mqtt.setReconnectAttemptsMax(5L);
            connection = mqtt.callbackConnection();
            // Connection, disconnect and incoming-message events for this client go to
            // MsgListener.
            connection.listener(new MsgListener());
            // the library expects its connection to be used on the connection's own dispatch queue
            final CallbackConnection c = connection;
            // One subscription, at QoS 0, on the client's own subscribe topic; replies and pushes
            // arrive there.
            final Topic[] topics = {new Topic(topicInfo.getClientSubTopic(), QoS.AT_MOST_ONCE)};
            c.getDispatchQueue().execute(new Runnable() {
                public void run() {
                    c.connect(new Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                            Log.getInstance().debug("connect onSuccess");
                            // Login is triggered from here, so it goes out only after the broker
                            // accepts the connection; connected itself is set by the listener's
                            // onConnected.
                            sendLoginCommand();
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            Log.getInstance().debug("connect onFailure");
                            value.printStackTrace();
                            // disconnect() nulls the connection, so the next connectToServer
                            // builds a new client instead of returning early.
                            disconnect();
                            connected = false;
                        }
                    });

                    // The subscribe request is issued in the same runnable right after the connect
                    // request; it does not wait for the connect callback.
                    c.subscribe(topics, new Callback<byte[]>() {
                        @Override
                        public void onSuccess(byte[] qoses) {
                            Log.getInstance().debug("MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题成功......");
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            Log.getInstance().debug("MQTTSubscribeClient.CallbackConnection.connect.subscribe.onSuccess 订阅主题失败！" + value.getMessage());
                            value.printStackTrace();
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for a sent logout command, the server error code EE0000EE, more than five consecutive
     * disconnects, and logout-type messages when no chat activity exists.
     */
    public void logout() {
        haveLogin = false;
        disconnect();
    }

    public void disconnect() {
        if (connection != null) {
            this.connected = false;
            // The connection is captured because the field is nulled right after scheduling, while
            // the runnable still needs the old client.
            final CallbackConnection c = connection;
            c.getDispatchQueue().execute(new Runnable() {
                public void run() {
                    c.disconnect(new Callback<Void>() {
                        @Override
                        public void onSuccess(Void value) {
                            Log.getInstance().debug("disconnect onSuccess");
                        }

                        @Override
                        public void onFailure(Throwable value) {
                            Log.getInstance().debug("disconnect onFailure");
                        }
                    });
                }
            });
            // Nulling the field at once makes sendToServer drop commands and lets connectToServer
            // create a fresh client, even before the library finishes disconnecting.
            connection = null;
        }
    }

    public String toJson(Map<String, Object> params) {
        // Values that are already JSONObjects, such as gameInfo, serialize as nested objects
        // rather than strings.
        JSONObject jsonObject = new JSONObject(params);
        return jsonObject.toString();
    }

    public void sendToServer(final AbstractMsgCommand command) {
        // Commands are dropped, not queued, when there is no connection or it is not marked
        // connected; a login command may pass before the connected flag is set because it is sent
        // from the connect callback.
        if (connection != null && (connected || command instanceof CBLoginCommand)) {
            final String message = toJson(command.getParam());
            final CallbackConnection c = connection;
            // Example: a command named "chat" is published to the normal topic followed by
            // "/chat".
            final String topic = topicInfo.getClientNormalTopic() + "/" + command.getCommandName();
            try {
                c.getDispatchQueue().execute(new Runnable() {
                    public void run() {
                        c.publish(topic, message.getBytes(), QoS.AT_MOST_ONCE, false, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void values) {
                                Log.getInstance().debug("sendToServer onSuccess " + command.getCommandName());
                                if (command instanceof CBLogoutCommand) {
                                    // After a logout command has been delivered, the session is
                                    // torn down and haveLogin is cleared.
                                    logout();
                                }
                            }


                            @Override
                            public void onFailure(Throwable value) {
                                Log.getInstance().debug("sendToServer onFailure " + command.getCommandName());
                                value.printStackTrace();
                            }
                        });
                    }
                });

            } catch (IllegalStateException e1) {
                // If scheduling on the dispatch queue throws IllegalStateException, the whole
                // session is dropped through logout(); any other exception is only printed.
                logout();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    public void addToSendList(AbstractMsgCommand command) {
        // Logout commands are never stored, since a successful publish already ends the session;
        // other commands of the same name overwrite each other.
        if (!(command instanceof CBLogoutCommand))
            sendList.put(command.getCommandName(), command);
    }


    /**
     * The map carries "cmd" and, for a non-blank body, "params"; routing depends on whether a chat
     * activity currently exists.
     */
    public void onResponse(Map<String, Object> response) {
        ChatMainActivity chatActivity = ChatServiceActivity.getChatActivity();
        if (chatActivity != null) {
            // params is null when the incoming body was blank, because MsgListener then puts no
            // "params" entry.
            ResponseData params = (ResponseData) response.get("params");
            String commandName = (String) response.get("cmd");

            if (commandName.equals("login")) {

                chatActivity.removeProgressMain();
                chatActivity.hideWebView();
                // haveLogin becomes true and the handler runs only if a login command is pending;
                // a login reply with nothing pending just hides the progress view and the web
                // view.
                AbstractMsgCommand command = sendList.get(commandName);
                if (command != null) {
                    this.haveLogin = true;
                    command.handleResponse(params);
                    sendList.remove(commandName);
                }
            } else {
                if (commandName.equals("pushOverflagChat")) {

                    // When the conversation is not on screen, the push counts as one unread
                    // message and sets conversation flag 3; the evaluation view refreshes in both
                    // cases.
                    if (!chatActivity.getisShowConversation()) {
                        ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                        chatActivity.refreshConversationFlag(3);
                    }
                    chatActivity.refreshConversationEvaluation();

                } else if (commandName.equals("pushFormChat")) {
                    if (params.containsKey("msg")) {

                        if (!chatActivity.getisShowConversation()) {
                            ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                            chatActivity.refreshConversationFlag(3);
                        }
                        // The message is split around images, and each piece is added as its own
                        // entry through the client-side list refresh with argument 1.
                        List<Map<String, String>> mapList = VipChatResponse.splitByImages(params.getUtfString("msg"), 1L);
                        for (Map<String, String> map : mapList) {
                            chatActivity.refreshConversationListFromClient(1, map);
                        }
                    }
                } else if (commandName.equals("pushChat")) {
                    if (params.containsKey("msg")) {
                        Map<String, String> contentMap = new HashMap<String, String>();
                        contentMap.put("msg", params.getUtfString("msg"));
                        // timeStamp is read as a string, while the stored GM timestamp below is
                        // read as a Long from the same "time" key.
                        contentMap.put("timeStamp", params.getUtfString("time"));
                        // imgFlag "1" marks a message whose text VipChatResponse recognizes as an
                        // image URL.
                        if (VipChatResponse.isImageUrl(contentMap.get("msg"))) {
                            contentMap.put("imgFlag", "1");
                        }

                        if (chatActivity.getisShowConversation()) {
                            if (params.containsKey("time")) {
                                // Example: time 123456 is stored as the GM chat timestamp
                                // "123456", but only while the conversation is visible; otherwise
                                // the unread count grows instead.
                                Long time = params.getLong("time");
                                if (time != null) {
                                    ElvaData.getInstance().setGMChatTimeStamp(time.toString());
                                }
                            }
                        }else{
                            ElvaServiceController.getInstance().addUnReadMsgAmount(1);
                            chatActivity.refreshConversationFlag(3);
                        }
                        chatActivity.refreshConversationListFromServr(contentMap);
                    }
                } else if (sendList.containsKey(commandName)) {
                    // The map holds at most one entry per key, so at most one handler runs before
                    // the entry is removed.
                    for (Map.Entry<String, AbstractMsgCommand> entry : sendList.entrySet()) {
                        if (entry.getKey().equals(commandName)) {
                            if (entry.getValue() != null) {
                                entry.getValue().handleResponse(params);
                            }
                        }
                    }
                    sendList.remove(commandName);
                }
            }
        } else {
            String commandName = (String) response.get("cmd");
            // Without a chat activity, only these two commands have an effect; every other message
            // is ignored and sendList is left untouched.
            if (commandName.equals("alice.message.complete") || commandName.equals("logout")) {
                logout();
            }

        }
    }

    /**
     * haveLogin is set before the publish result is known, and the type field follows vipChat as
     * in sendLoginCommand.
     */
    private void login(Map<String, Object> map, String username, String passwd) {
        if (connection != null) {
            if (vipChat)
                map.put("type", 2);
            else
                map.put("type", 1);
            String message = toJson(map);
            this.haveLogin = true;
            connection.publish(topicInfo.getClientLoginTopic(), message.getBytes(), QoS.AT_MOST_ONCE, false, new Callback<Void>() {
                @Override
                public void onSuccess(Void values) {
                    Log.getInstance().debug("login publish succ ");
                }

                @Override
                public void onFailure(Throwable value) {
                    Log.getInstance().debug("login  publish failed ");
                    value.printStackTrace();
                }
            });
        }
    }

    /*
     * Get current activity , for login
     */
    public void sendLoginCommand() {
        // Nothing is sent unless init() ran, a current activity exists and getPhoneInfo returns
        // non-null; in those cases the connection stays up without a login.
        if (isInited) {

            Map<String, Object> loginCommand = new HashMap<String, Object>();
            Activity activity = ChatServiceActivity.getCurrentActivity();
            if (activity != null) {
                String uidStr = ElvaServiceController.getInstance().getUserInfo().getUserId();
                // Same null-or-empty fallback as in connectToServer, so gameUid matches the id
                // used in the client id.
                if (uidStr == null || uidStr.equals("")) {
                    uidStr = ElvaServiceController.getInstance().getDeviceInfo().getDeviceId();
                }
                if(ElvaServiceController.getInstance().useDeviceId) {
                    loginCommand.put("useDeviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
                }
                String appKey = ElvaServiceController.getInstance().getManufacturerInfo().getAppKey();
                String appId = ElvaServiceController.getInstance().getManufacturerInfo().getAppId();
                loginCommand.put("gameId", appId);
                loginCommand.put("gameUid", uidStr);

                StringBuilder hashString = new StringBuilder();
                Long nowTime = System.currentTimeMillis();
                // Example: nowTime 1000 and app key "k" give securityCode = md5("1000k"); the same
                // nowTime is sent as cmdBaseTime.
                hashString.append(Long.toString(nowTime)).append(appKey);
                String paramStr = CommonUtils.md5(hashString.toString());
                loginCommand.put("securityCode", paramStr);
                loginCommand.put("userPlayerName", ElvaServiceController.getInstance().getUserInfo().getUserName());
                loginCommand.put("cmdBaseTime", Long.toString(nowTime));
                loginCommand.put("appId", appId);
                loginCommand.put("userDisplayName", ElvaServiceController.getInstance().getUserInfo().getUserName());

                JSONObject gameInfo = getPhoneInfo(activity);
                if (gameInfo != null) {
                    loginCommand.put("gameInfo", gameInfo);
                    if(vipChat)
                        loginCommand.put("type", 2);
                    else
                        loginCommand.put("type", 1);
                    CBLoginCommand command = new CBLoginCommand(loginCommand);
                    // Sent through sendToServer, which lets a login command through even before
                    // the connected flag is set.
                    sendToServer(command);
                    // Stored under its command name so the "login" branch of onResponse can find
                    // it and run its handler.
                    this.sendList.put(command.getCommandName(), command);
                }
            }

        }
    }

    /**
     * Builds APPLICATION, HARDWARE and OTHER sections, plus CUSTOMDATA when present. It returns
     * null only when there is no telephony service; an exception before the sections are attached
     * leaves an empty object.
     */
    public static JSONObject getPhoneInfo(Context context) {
        JSONObject gameInfo = new JSONObject();
        JSONObject applicationInfo = new JSONObject();
        JSONObject hardwareInfo = new JSONObject();
        JSONObject otherInfo = new JSONObject();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {


            try {
                String hostPackageName = ElvaServiceController.getInstance().getManufacturerInfo().getHostPackageName();
                String hostAppName = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppName();
                String hostAppVersion = ElvaServiceController.getInstance().getManufacturerInfo().getHostAppVersion();

                applicationInfo.put("Application_Identifier", hostPackageName);
                applicationInfo.put("Name", hostAppName);
                applicationInfo.put("Application_Version", hostAppVersion);
                applicationInfo.put("ServerId", ElvaServiceController.getInstance().getUserInfo().getServerId());
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // Passing a null receiver for the sticky battery broadcast returns the last
                // battery Intent without registering anything.
                Intent batteryStatus = context.registerReceiver(null, ifilter);

                String batteryLevel = DeviceUtils.getBatteryLevel(batteryStatus);
                String batteryStatusStr = DeviceUtils.getBatteryStatus(batteryStatus);

                // Device identifiers, storage figures and the year class are collected only when
                // permissionFlag is set.
                if (ElvaServiceController.getInstance().permissionFlag) {
                    hardwareInfo.put("AdvertiseId", ElvaServiceController.getInstance().getDeviceInfo().getAdvertiseId());
                    hardwareInfo.put("DeviceId", ElvaServiceController.getInstance().getDeviceInfo().getDeviceId());
                    hardwareInfo.put("Device_Model", Build.MODEL);
                    hardwareInfo.put("Battery_Level", batteryLevel);
                    hardwareInfo.put("Battery_Status", batteryStatusStr);


                    StatFs phoneStat = new StatFs(Environment.getDataDirectory().getPath());
                    double free_phone_memory = 0;
                    double total_phone_memory = 0;
                    // The value is 1073741824 bytes.
                    double bytesInOneGB = 1024 * 1024 * 1024;

                    // API 18 and later use the long getters; older versions cast the block size to
                    // long before multiplying, which keeps the product from overflowing int.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        //Android 4.3及以上，使用getBlockSizeLong()和getAvailableBlocksLong()方法
                        free_phone_memory = phoneStat.getBlockSizeLong() * phoneStat.getAvailableBlocksLong() / bytesInOneGB;
                        // Rounds to two decimals, e.g. 4096-byte blocks × 1,000,000 available =
                        // 4,096,000,000 bytes ≈ 3.8147 GB; ×100 rounds to 381, giving 3.81.
                        free_phone_memory = (double) Math.round(free_phone_memory * 100) / 100;

                        total_phone_memory = phoneStat.getBlockSizeLong() * phoneStat.getBlockCountLong() / bytesInOneGB;
                        total_phone_memory = (double) Math.round(total_phone_memory * 100) / 100;
                    } else {
                        free_phone_memory = (long) phoneStat.getBlockSize() * phoneStat.getAvailableBlocks() / bytesInOneGB;
                        free_phone_memory = (double) Math.round(free_phone_memory * 100) / 100;

                        total_phone_memory = (long) phoneStat.getBlockSize() * phoneStat.getBlockCount() / bytesInOneGB;
                        total_phone_memory = (double) Math.round(total_phone_memory * 100) / 100;
                    }

                    // Sent as text, e.g. "3.81 GB".
                    hardwareInfo.put("Free_Space_Phone", free_phone_memory + " GB");
                    hardwareInfo.put("Total_Space_Phone", total_phone_memory + " GB");

                    //Device year class
                    otherInfo.put("yearClass", Integer.toString(YearClass.get(context)));
                }

                // DeviceToken is always present and falls back to an empty string.
                if (!CommonUtils.isEmpty(ElvaServiceController.getInstance().getUserInfo().getDeviceToken())) {
                    otherInfo.put("DeviceToken", ElvaServiceController.getInstance().getUserInfo().getDeviceToken());
                }else {
                    otherInfo.put("DeviceToken", "");
                }

                otherInfo.put("OS_Version", Build.VERSION.RELEASE);
                otherInfo.put("Platform", "android");
                otherInfo.put("Carrier", tm.getNetworkOperatorName());
                otherInfo.put("Country_Code", tm.getSimCountryIso());
                // A SecurityException here skips only Network_Type; the remaining keys are still
                // added.
                try {
                    otherInfo.put("Network_Type", DeviceUtils.getNetworkType(context));
                } catch (SecurityException e) {
                    android.util.Log.d("ChatBotDebug", "No permission for Network Access", e);
                }
                otherInfo.put("Language", ElvaData.getInstance().getUserLanguage());
                otherInfo.put("SDK_Version", Constants.SDK_VERSION);

                otherInfo.put("parseRegisterId", ElvaServiceController.getInstance().getUserInfo().getParseId());


                gameInfo.put("APPLICATION", applicationInfo);
                gameInfo.put("HARDWARE", hardwareInfo);
                gameInfo.put("OTHER", otherInfo);
                // CUSTOMDATA is attached only when it is neither null nor empty.
                if (ElvaServiceController.getInstance().getUserInfo().getCustomData() != null && !ElvaServiceController.getInstance().getUserInfo().getCustomData().equals("")) {
                    gameInfo.put("CUSTOMDATA", ElvaServiceController.getInstance().getUserInfo().getCustomData());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            gameInfo = null;
        }
        return gameInfo;
    }

    /*
     * Get basic PhoneInfo for web chat
     */
    public static JSONObject getPhoneInfoForWeb(Context context) {
        JSONObject gameInfo = new JSONObject();
        JSONObject applicationInfo = new JSONObject();
        JSONObject hardwareInfo = new JSONObject();
        JSONObject otherInfo = new JSONObject();

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);

            String batteryLevel = DeviceUtils.getBatteryLevel(batteryStatus);
            String batteryStatusStr = DeviceUtils.getBatteryStatus(batteryStatus);

            try {
                hardwareInfo.put("Device_Model", Build.MODEL);
                hardwareInfo.put("Battery_Level", batteryLevel);
                hardwareInfo.put("Battery_Status", batteryStatusStr);


                otherInfo.put("OS_Version", Build.VERSION.RELEASE);
                otherInfo.put("Platform", "android");
                otherInfo.put("Carrier", tm.getNetworkOperatorName());
                otherInfo.put("Country_Code", tm.getSimCountryIso());
                otherInfo.put("Network_Type", DeviceUtils.getNetworkType(context));
                otherInfo.put("Language", ElvaData.getInstance().getUserLanguage());
                otherInfo.put("SDK_Version", Constants.SDK_VERSION);
                otherInfo.put("yearClass", Integer.toString(YearClass.get(context)));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                gameInfo.put("APPLICATION", applicationInfo);
                gameInfo.put("HARDWARE", hardwareInfo);
                gameInfo.put("OTHER", otherInfo);

            } catch (JSONException e) {
            }
        } else {
            gameInfo = null;
        }
        return gameInfo;
    }

    /**
     * Library callbacks for this connection; they change the outer connected flag and reconnect
     * count and feed incoming messages into onResponse.
     */
    class MsgListener implements Listener {
        public void onDisconnected() {
            Log.getInstance().debug("Listener onDisconnected");
            connected = false;
            // Pre-increment means the sixth consecutive disconnect without an onConnected in
            // between triggers logout.
            if (++reConnectCount > 5) {
                // mqtt无法连接上
                logout();
            }
        }

        public void onConnected() {
            Log.getInstance().debug("Listener onConnected");
            connected = true;
            reConnectCount = 0;
        }

        public void onPublish(UTF8Buffer topic, Buffer buffer, Runnable onComplete) {
            Log.getInstance().debug("onPublish 接收成功! topic : " + topic.toString() + " ------ message : " + (new String(buffer.toByteArray())));
            try {
                // The completion callback runs before parsing, so the message is acknowledged to
                // the library even if it is later dropped.
                onComplete.run();
                String[] topicArr = topic.toString().split("/");
                // The command name is the last topic segment, e.g. "a/b/pushChat" gives
                // "pushChat".
                String command = topicArr[topicArr.length - 1];
                String message = new String(buffer.toByteArray());
                Map<String, Object> result = new HashMap<String, Object>();
                result.put("cmd", command);
                // A blank body still reaches onResponse, but with no "params" entry.
                if (message != null && message.trim().length() > 0) {
                    ResponseData responseData;
                    try {
                        responseData = new ResponseData(new JSONObject(message));
                        // Any errorCode stops dispatch; only EE0000EE also logs out.
                        if (responseData.containsKey("errorCode")) {
                            String errorCode = responseData.getUtfString("errorCode");
                            Log.getInstance().debug("Listener has errorCode " + errorCode);
                            if (errorCode.equals("EE0000EE")) {
                                logout();
                            }
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    result.put("params", responseData);
                }
                onResponse(result);
            } catch (Exception e) {
                Log.getInstance().debug("response error:" + e.getMessage());
                e.printStackTrace();
            }
        }

        public void onFailure(Throwable value) {
            // Only logs; the connected flag and the reconnect count are left unchanged.
            Log.getInstance().debug("Listener onFailure" + value.getMessage());
        }
    }
}
