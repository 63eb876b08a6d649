package com.syvovex.core.json;

import com.google.gson.Gson;

/** JSON text of the wallet-server messages, by their @SerializedName keys. */
public class JsonSerializer {

	private static final Gson gson = new Gson();

	public static String toJson(Object object) {
		return gson.toJson(object);
	}

	public static Object fromJson(String json, Class type) {
		return gson.fromJson(json, type);
	}
}
