/*
 * Reports the activity's application mode, sending the mode through callback.success when one is
 * set and an error when it is null.
 */
package com.quatevia.sharkfest.wipcommands;

public class WIPCommandGetApplicationMode extends WIPCommand {

    @Override
    public void run() {
        try {
            if(flipletActivity.getApplicationMode() != null) {
                responseJSON.put("success", "TRUE");
                responseJSON.put("mode", flipletActivity.getApplicationMode());
                if(callback != null) callback.success(getJSONResponseString());
            } else {
                responseJSON.put("success", "FALSE");
                responseJSON.put("message", "The key application_mode doesn't exists");
                if(callback != null) callback.error(getJSONResponseString());
            }
        } catch (Exception e) {
            responseJSON.put("message", "Internal error");
            if (callback != null) callback.error(getJSONResponseString());
        }
    }
}
