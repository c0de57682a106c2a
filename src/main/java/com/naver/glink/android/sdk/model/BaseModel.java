/*
 * Shared base giving every model a pretty-printed JSON dump of its fields through Gson.
 */
package com.naver.glink.android.sdk.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class BaseModel {

	public String toJsonString() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
}
