/*
 * Asks the server whether a FAQ entry has a self-service interface and records the answer on the
 * service controller. It posts apicode, the FAQ id and the app's key and id to
 * Constants.GET_USI_STATE, then reads SelfServiceInterface from the JSON reply.
 */
package com.miraro.chatbot.core.sfsapi;

import android.content.Context;
import android.text.TextUtils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.model.ManufacturerInfo;
import com.miraro.chatbot.utils.Constants;
import com.miraro.chatbot.utils.HttpURLData;
import com.miraro.chatbot.utils.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUSIStateTask implements Runnable {

	private Context context;
	private String faqId;
	public GetUSIStateTask(Context context,String faqId) {
		this.context = context;
		this.faqId = faqId;
	}
	@Override
	public void run()
	{
		String urlStr = Constants.GET_USI_STATE;
		Map<String,String> dataMap = new HashMap<String,String>();
		ManufacturerInfo info = ElvaServiceController.getInstance().getManufacturerInfo();
		dataMap.put("apicode","10");
		dataMap.put("dataid",faqId);
		dataMap.put("appKey",info.getAppKey());
		dataMap.put("appId",info.getAppId());
		HttpURLData httpURLData = new HttpURLData(urlStr);
		httpURLData.sendPostHttpRequest(dataMap);
		String responseStr = httpURLData.getResponseData();
		if(!TextUtils.isEmpty(responseStr)) {
			try {
				Log.getInstance().debug("GetUSIStateTask result:" + responseStr);
				// getString throws when the key is absent, so that case, like unparsable JSON,
				// ends in the catch with nothing changed.
				String SSIurl = new JSONObject(responseStr).getString("SelfServiceInterface");
				// Only a non-empty URL sets the flag; an empty one leaves any earlier flag and URL
				// as they were.
				if( SSIurl != null && !SSIurl.equals("") ) {
					ElvaServiceController.getInstance().SSIFlag = true;
					ElvaServiceController.getInstance().SSIUrl = SSIurl;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}



}
