/*
 * Logs out by clearing the logged-in user and deleting each piece of application data stored under
 * the current authentication token. It then saves the updated application information and replies
 * success.
 */
package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.model.ApplicationInformation;

import java.io.IOException;
import java.util.ArrayList;

/**
 * <h1>WIPCommandLogoutUser</h1>
 *
 * The WIP Command for logging out the currently logged in User.
 */
public class WIPCommandLogoutUser extends WIPCommand {

	@Override
	public void run() {
        ApplicationInformation applicationInformation = (((FlipletActivity) context).getApplicationInformationManager()).getApplicationInformation();
        applicationInformation.setLoggedInUser(null);

        String authToken = getUserAuthenticationToken();
        ArrayList<String[]> keys = new ArrayList<String[]>();
        // If getKeysByAuthToken throws an IOException, keys stays the empty list created above, so
        // nothing is deleted but the logout still reports success.
        try {
            keys = flipletActivity.getEditionManager().getKeysByAuthToken(authToken);
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String[] key: keys) {
            flipletActivity.getEditionManager().deleteApplicationData(key);
        }

		(((FlipletActivity) context).getApplicationInformationManager()).setApplicationInformation(applicationInformation);
        responseJSON.put("success", "TRUE");
        if(callback!=null) callback.success(getJSONResponseString());
	}
}
