// Stands in for the app engine's context of one JavaScript call: its JSON parameters and the
// callback that gets its results.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext extends JSONObject {

	private final Consumer<JSONObject> callback;

	public UZModuleContext(String params, Consumer<JSONObject> callback) throws JSONException {
		super(params);
		this.callback = callback;
	}

	public void success(JSONObject result, boolean delete) {
		callback.accept(result);
	}
}
