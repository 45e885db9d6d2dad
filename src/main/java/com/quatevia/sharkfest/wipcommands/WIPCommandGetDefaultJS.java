/*
 * Sends the activity's default JS text back in the result field; any exception while building the
 * reply goes to callback.error with a generic message.
 */
package com.quatevia.sharkfest.wipcommands;

/**
 * <h1>WIPCommandGetDefaultJS</h1>
 *
 * This class handles retrieving the default JS.
 */
public class WIPCommandGetDefaultJS extends WIPCommand {

    @Override
    public void run() {
        try {
            responseJSON.put("success", "TRUE");
            responseJSON.put("result",flipletActivity.getDefaultJS());
            if (callback!=null) callback.success(getJSONResponseString());
        } catch (Exception e) {
            responseJSON.put("message", "Internal error");
            if (callback != null) callback.error(getJSONResponseString());
        }
    }
}
