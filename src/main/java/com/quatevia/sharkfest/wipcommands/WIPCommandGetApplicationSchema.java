/*
 * Returns the web service's current schema and its base URL to the Web App.
 */
package com.quatevia.sharkfest.wipcommands;

/**
 * <h1>WIPCommandGetApplicationSchema</h1>
 *
 * This class handles retrieving the Current Schema.
 */
public class WIPCommandGetApplicationSchema extends WIPCommand {

	@Override
	public void run() {
		// With no web service available, the command sends nothing and the callback is never
		// called.
		if(flipletActivity.getWIPWebservice() != null) {
			String currentSchema = flipletActivity.getWIPWebservice().getCurrentSchema();
			String wsUrl = flipletActivity.getWIPWebservice().getWSUrl();
            responseJSON.put("success", "TRUE");
            responseJSON.put("schema", currentSchema);
            responseJSON.put("ws_url", wsUrl);
			if(callback!=null) callback.success(getJSONResponseString());
		}
	}
}
