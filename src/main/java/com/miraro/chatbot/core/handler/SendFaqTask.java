/*
 * Brings the locally stored FAQ list in line with the server, and runs on a worker thread. It
 * posts the app id, user language, stored FAQ key and SDK version. When the reply asks for a
 * refresh, it saves the returned list through ElvaDbData and stores the new key, so the next run
 * sends that key.
 */
package com.miraro.chatbot.core.handler;

import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.core.mqtt.NetMQTT;
import com.miraro.chatbot.data.ElvaData;
import com.miraro.chatbot.data.ElvaDbData;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendFaqTask implements Runnable {

    @Override
    public void run() {
        try {
            ElvaData data = ElvaData.getInstance();
            String faqKey = data.getFaqDbKey();
            String language = data.getUserLanguage();

            ManufacturerInfo manufacturerInfo = ElvaServiceController.getInstance().getManufacturerInfo();
            String url = NetMQTT.getFaqDataUrl();

            Map<String, String> map = new HashMap<String, String>();
            map.put("appid", manufacturerInfo.getAppId());
            map.put("l", language);
            map.put("faqkey", faqKey);
            map.put("sdkVersion", Constants.SDK_VERSION);

            HttpURLData httpURLData = new HttpURLData(url);
            httpURLData.sendPostHttpRequest(map);
            String result = httpURLData.getResponseData();
            // An empty reply ends the run here, and the finally block still sets the flag back to
            // true.
            if(TextUtils.isEmpty(result)){
                return;
            }

            JSONObject resultObj = new JSONObject(result);
            // getString throws if either key is absent, and the catch below absorbs that.
            String isRefresh = resultObj.getString("isrefresh");
            String currFaqKey = resultObj.getString("faqkey");


            Log.getInstance().debug("1 SendFaqTask result:"+isRefresh+",faqKey,"+faqKey+",currFaqKey,"+currFaqKey);
            // A value of "0" means the local data is current, so the stored key is left unchanged.
            if(CommonUtils.isSame("0",isRefresh)){//不用重新同步
                return ;
            }

            JSONArray jsonArray = resultObj.getJSONArray("faqlist");
            if(jsonArray != null){
                // The flag stays false for the whole save, so other code can tell that FAQ data is
                // being written.
                ElvaServiceController.getInstance().hasSaveFaq = false;
                ElvaDbData dbData = new ElvaDbData();
                dbData.saveAllData(jsonArray);
                // The key is updated only after saveAllData returns. If the save throws, the old
                // key remains and the next run asks again.
                data.setFaqDbKey(currFaqKey);
                Log.getInstance().debug("2 SendFaqTask result:"+isRefresh+",faqKey,"+faqKey+",currFaqKey,"+currFaqKey);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        finally {
            // Runs on every exit path, including the early returns.
            ElvaServiceController.getInstance().hasSaveFaq = true;
        }
    }
}
