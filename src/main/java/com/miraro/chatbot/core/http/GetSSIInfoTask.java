/*
 * Fetches a title and description for a FAQ link entry and writes them into the entry's map before
 * the chat list is refreshed with it. The constructor reads the target URL, id and type from the
 * url2Content, url2Id and url2Type entries. run signs a POST with an MD5 of the timestamp, user
 * id, a fixed key string, server id and app id, and on a usable reply it sets the map's msg entry.
 * The chat list is refreshed with the map on every exit path, so a failed lookup still shows the
 * entry with whatever msg it already held.
 */
package com.miraro.chatbot.core.http;

import android.app.Activity;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;
import com.miraro.chatbot.view.ChatServiceActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetSSIInfoTask implements Runnable {
    private Activity hostActivity;
    private Map<String, String> contentMap;
    private String faqId;
    private String faqType;
    private String url2Content;

    public GetSSIInfoTask(Activity activity, Map<String, String> contentMap) {
        this.hostActivity = activity;
        this.faqId = contentMap.get("url2Id");
        this.faqType = contentMap.get("url2Type");
        this.url2Content = contentMap.get("url2Content");
        // The map is kept by reference, so run writes into the caller's own map.
        this.contentMap = contentMap;
    }

    @Override
    public void run() {
        String url = url2Content;
        Map<String, String> map = new HashMap<String, String>();
        try {
            ElvaServiceController controller = ElvaServiceController.getInstance();
            StringBuilder signatureSb = new StringBuilder();
            String uid = controller.getUserInfo().getUserId();
            String serverId = controller.getUserInfo().getServerId();
            String appId = controller.getManufacturerInfo().getAppId();

            Long nowTime = System.currentTimeMillis();
            // The parts are joined in a fixed order, and the same millisecond value is also sent
            // as timestamp; for example, time 1000, uid u1, server s1 and app a1 give "1000u1",
            // then the key string, then "s1a1".
            signatureSb.append(Long.toString(nowTime)).append(uid).append("YOUR_SIG_KEY").append(serverId).append(appId);

            map.put("uid", uid);
            map.put("faqId", faqId);
            map.put("sig", CommonUtils.md5(signatureSb.toString()));
            map.put("serverId", serverId);
            map.put("appId", appId);
            map.put("timestamp", Long.toString(nowTime));
            map.put("preview", "1");
            map.put("type", faqType);
            HttpURLData httpURLData = new HttpURLData(url);
            httpURLData.sendPostHttpRequest(map);
            String result = httpURLData.getResponseData();
            if (TextUtils.isEmpty(result)) {
                return;
            }
            Log.getInstance().verbose("---GetSSIInfo result:" + result);

            JSONObject resultObj = new JSONObject(result);
            String title = resultObj.getString("title");
            String description = resultObj.getString("description");

            // Both fields must be non-empty; a missing key has already thrown in getString.
            if (title == null || title.equals("") || description == null || description.equals("")) {
                return;
            }

            // For example, title "Reset" and description "Open settings" become "Reset\nOpen
            // settings".
            contentMap.put("msg", title + "\n" + description);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // This is null when no chat activity is open, and then the map is not shown.
            if (ChatServiceActivity.getChatActivity() != null) {
                ChatServiceActivity.getChatActivity().refreshMsgListFromServr(contentMap);
            }
        }
    }
}
