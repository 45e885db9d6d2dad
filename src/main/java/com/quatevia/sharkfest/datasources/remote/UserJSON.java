package com.quatevia.sharkfest.datasources.remote;

import com.quatevia.sharkfest.model.User;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class used to generate a User object from the JSON string 
 *
 */
public class UserJSON implements JSONizable {

	// the User object
	private User user;
	
	/**
	 * The method used to convert a JSON string into a User object
	 * @param jsonString JSON string to be transformed
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void fromJSON(String jsonString) {
		// try to extract the JSON details and instantiate the User object
		try {
			JSONObject userJSONObject = new JSONObject(jsonString);
			Iterator<String> keys = userJSONObject.keys();
			// The user is created before the loop, so a failing key leaves a partly filled user
			// instead of null.
			user = new User();
			while (keys.hasNext()) {
				String key = keys.next();
				// Every value is stored as a string, whatever its JSON type.
				String val = userJSONObject.getString(key);
				user.getJson().put(key, val);
			}			
		} catch (JSONException e) {
			// in case of errors output the stack
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to retrieve the User object after the JSON parsing operation
	 * @return the User object
	 */
	public User getUser() {
		return user;
	}
	
	/**
	 * Method to convert an object into JSON string
	 * @param object the object to be converted to JSON
	 */
	@Override
	public String toJSON(Object object) {
		// Always returns an empty string.
		return "";
	}

}
