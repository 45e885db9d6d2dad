package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.datasources.remote.UserJSON;
import com.quatevia.sharkfest.datasources.remote.WIPServiceResponseJSON;
import com.quatevia.sharkfest.model.ApplicationInformation;
import com.quatevia.sharkfest.model.User;

/**
 * <h1>WIPCommandLoginUser</h1>
 *
 * The WIP Command for making a user authentication request.
 */
public class WIPCommandLoginUser extends WIPCommand {

	/**
	 * The email for the user.
	 */
	private String email;

	/**
	 * The password for the user.
	 */
	private String password;

	/**
	 * A rejected login and a response without the required fields are both answered through
	 * success with success FALSE. Only a connection failure uses error.
	 */
	@Override
	public void run() {

		// final so the responder can read it. The responder parses whatever text userLogin wrote
		// into it.
		final StringBuilder result = new StringBuilder();
		AsyncCommandResponder requestCompleteResponder = new AsyncCommandResponder() {
			@Override
			public Object call() throws Exception {
			WIPServiceResponseJSON wipServiceResponseJSON = new WIPServiceResponseJSON();
			wipServiceResponseJSON.fromJSON(result.toString());

			// Determine if the login was a success.

            if(!wipServiceResponseJSON.getResponse().isSuccess()) {
			responseJSON.put("success", "FALSE");
			responseJSON.put("message", "Authentication Failed");
			if (callback != null) callback.success(getJSONResponseString());
			return false;
			}
			else {
			UserJSON userJSON = new UserJSON();
			userJSON.fromJSON(wipServiceResponseJSON.getResponse().getResult());
			User user = userJSON.getUser();


			// Determine if we were able to get the user_id and user_authentication_token fields from the login response.
			if (user != null && user.getJson() != null && user.getJson().get("user_id") != null && user.getJson().get("user_authentication_token") != null) {
				// Reached only when the user JSON holds both user_id and
				// user_authentication_token. The user is stored as logged in and written back
				// through the manager.
				ApplicationInformation applicationInformation = (((FlipletActivity) context).getApplicationInformationManager()).getApplicationInformation();
				applicationInformation.setLoggedInUser(user);
				(((FlipletActivity) context).getApplicationInformationManager()).setApplicationInformation(applicationInformation);

                // Set the success for the responseJSON
                responseJSON.put("success", "TRUE");
                // user_info echoes the service's raw result text.
                responseJSON.put("user_info", wipServiceResponseJSON.getResponse().getResult());
            }
            else {
            responseJSON.put("success", "FALSE");
            responseJSON.put("message", "Authentication Failed");
            }
			if (callback != null) callback.success(getJSONResponseString());
            }
			return true;
			}
		};

		// Add the request error responder.
		AsyncCommandResponder requestErrorResponder = new AsyncCommandResponder() {
			@Override
			public Object call() throws Exception {
				if (callback != null) callback.error(flipletActivity.getString(R.string.webservice_connection_error));
				return true;
			}
		};

		// Make a login request.
		flipletActivity.getWIPWebservice().userLogin(email, password, result, requestCompleteResponder, requestErrorResponder);
	}

	/**
	 * Sets the email for the user.
	 * @param email The email for the user.
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * Sets the password for the user.
	 * @param password The password for the user.
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
