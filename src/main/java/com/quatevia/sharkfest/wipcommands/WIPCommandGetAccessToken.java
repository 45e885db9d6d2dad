/*
 * Replies with the user authentication token when verifyUserAuthenticated passes, otherwise with
 * success FALSE; both outcomes go to callback.success.
 */
package com.quatevia.sharkfest.wipcommands;

public class WIPCommandGetAccessToken extends WIPCommand {

    private StringBuilder result;

    @Override
    public void run() {
        if(verifyUserAuthenticated()) {
            responseJSON.put("success", "TRUE");
            responseJSON.put("token", getUserAuthenticationToken());
        } else {
            responseJSON.put("success", "FALSE");
            responseJSON.put("message", "Authentication Failed");
        }
        if(callback!=null) callback.success(getJSONResponseString());
    }
}
