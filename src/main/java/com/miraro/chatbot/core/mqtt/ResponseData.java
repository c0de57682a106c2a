/*
 * Wraps an org.json object so callers can read fields without handling exceptions. Each getter
 * first checks containsKey and then reads. A missing key, or a value of the wrong type, yields
 * null (an empty list for arrays) after the exception is printed. Nested objects and array
 * elements come back wrapped the same way, so lookups can be chained.
 */
package com.miraro.chatbot.core.mqtt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseData {

    private JSONObject jsonObject;

    public ResponseData(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    /**
     * Any exception, including one from a null wrapped object, is reported as the key being
     * absent.
     */
    public boolean containsKey(String key) {
        try {
            return jsonObject.has(key);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public String getUtfString(String key) {
        String value = null;
        if(containsKey(key)) {
            try {
                value = jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Returns a boxed value so that null can mean missing or unreadable, distinct from a real 0.
     */
    public Integer getInt(String key) {
        Integer intValue = null;
        if(containsKey(key)) {
            try {
                intValue = jsonObject.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return intValue;
    }

    public Long getLong(String key) {
        Long longValue = null;
        if(containsKey(key)) {
            try {
                longValue = jsonObject.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return longValue;
    }

    public ResponseData getJsonObject(String key) {
        ResponseData data = null;
        if(containsKey(key)) {
            try {
                JSONObject jsonObject = this.jsonObject.getJSONObject(key);
                data = new ResponseData(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Never returns null. If an element is not an object, getJSONObject throws and the list keeps
     * only the elements before it; for example, [{},{},5] gives two entries.
     */
    public List<ResponseData> getJsonArray(String key) {
        List<ResponseData> datas = new ArrayList<ResponseData>();
        if(containsKey(key)) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(key);
                if(jsonArray != null) {
                    for(int i=0; i<jsonArray.length(); i++) {
                        datas.add(new ResponseData(jsonArray.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return datas;
    }
}
