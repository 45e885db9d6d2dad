/*
 * Checks the stored authentication token against the server and, on success, saves the returned
 * user as the logged-in user. Reply text lands in result and is parsed by the completion
 * responder. Invalid local state, a failed request or a reply without a user id and token all give
 * a success callback with success FALSE and "Authentication Failed". The one exception is a reply
 * that is not marked successful, which goes to callback.error with the raw text.
 */
package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.datasources.remote.UserJSON;
import com.quatevia.sharkfest.datasources.remote.WIPServiceResponseJSON;
import com.quatevia.sharkfest.manager.ApplicationInformationManager;
import com.quatevia.sharkfest.model.ApplicationInformation;
import com.quatevia.sharkfest.model.User;

public class WIPCommandVerifyLogin extends WIPCommand {
    private StringBuilder result;

    @Override
    public void run() {
        if (verifyUserAuthenticated()) {
            String authToken = getUserAuthenticationToken();
            // Handed to validateAuthenticationToken. Both responders read the reply from it after
            // the request ends.
            result = new StringBuilder();

            AsyncCommandResponder requestCompleteResponder = new AsyncCommandResponder() {
                @Override
                public Object call() throws Exception {
                    WIPServiceResponseJSON wipServiceResponseJSON = new WIPServiceResponseJSON();
                    wipServiceResponseJSON.fromJSON(result.toString());

                    // Here the caller gets the unparsed reply through the error path, not a FALSE
                    // response.
                    if (!wipServiceResponseJSON.getResponse().isSuccess()) {
                        if (callback != null) {
                            callback.error(result.toString());
                        }
                        return false;
                    }
                    UserJSON userJSON = new UserJSON();
                    userJSON.fromJSON(wipServiceResponseJSON.getResponse().getResult());

                    User user = userJSON.getUser();
                    // Both user_id and user_authentication_token must be present in the user JSON.
                    // Without both, the user is not stored and the reply is FALSE.
                    if(user.getJson().get("user_id") != null && user.getJson().get("user_authentication_token") != null) {
                        ApplicationInformationManager applicationInformationManager = ((FlipletActivity) context).getApplicationInformationManager();
                        // A missing manager ends the command without any callback.
                        if (applicationInformationManager == null) {
                            return false;
                        }

                        ApplicationInformation applicationInformation = applicationInformationManager.getApplicationInformation();
                        // The updated information object is set back on the manager so the new
                        // logged-in user is kept.
                        applicationInformation.setLoggedInUser(user);
                        ((FlipletActivity) context).getApplicationInformationManager().setApplicationInformation(applicationInformation);

                        responseJSON.put("success", "TRUE");
                        responseJSON.put("user_info", wipServiceResponseJSON.getResponse().getResult());
                    }else{
                        responseJSON.put("success", "FALSE");
                        responseJSON.put("message", "Authentication Failed");
                    }

                    if (callback != null) {
                        callback.success(getJSONResponseString());
                    }

                    return true;
                }
            };

            // A request failure is reported through the success callback with success FALSE, the
            // same as a rejected login.
            AsyncCommandResponder requestErrorResponder = new AsyncCommandResponder() {
                @Override
                public Object call() throws Exception {
                    responseJSON.put("success", "FALSE");
                    responseJSON.put("message", "Authentication Failed");

                    if (callback != null) {
                        callback.success(getJSONResponseString());
                    }

                    return true;
                }
            };

            flipletActivity.getWIPWebservice().validateAuthenticationToken(authToken, result, requestCompleteResponder, requestErrorResponder);
        } else {
            // Without a locally authenticated user, no request is made.
            responseJSON.put("success", "FALSE");
            responseJSON.put("message", "Authentication Failed");

            if (callback != null) {
                callback.success(getJSONResponseString());
            }
        }
    }
}
