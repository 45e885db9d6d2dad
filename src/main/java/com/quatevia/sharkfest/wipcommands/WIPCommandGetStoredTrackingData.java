package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.FlipletActivity;

/**
 * <h1>WIPCommandGetStoredTrackingData</h1>
 *
 * The WIP Command for getting the number of Tracking records that are stored.
 */
public class WIPCommandGetStoredTrackingData extends WIPCommand {

    @Override
    public void run() {
        // context is cast to FlipletActivity, so this command must run with that activity as its
        // context.
        FlipletActivity fa = (FlipletActivity) context;
        // Determine if the user is authenticated and get the number of tracking records.
        if(verifyUserAuthenticated() && fa.getStoredData() != null ) {
            // Set the success for the responseJSON
            responseJSON.put("success", "TRUE");
            // Only the number of stored records is returned, not the records. A user who is not
            // authenticated and a null store both give the same "Failed".
            responseJSON.put("count", fa.getStoredData().size());
            if(callback != null) {
                callback.success(getJSONResponseString());
            }
        } else {
            // Set the error for the responseJSON
            responseJSON.put("success", "FALSE");
            responseJSON.put("message", "Failed");
            if(callback != null) {
                callback.error(getJSONResponseString());
            }
        }
    }
}
