package com.quatevia.sharkfest.datasources.remote;

import com.quatevia.sharkfest.model.WIPServiceResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class used to generate a WIPServiceResponse object from the JSON string 
 *
 */
public class WIPServiceResponseJSON implements JSONizable {

	// the WIPServiceResponse object
	private WIPServiceResponse wipServiceResponse;
	
	/**
	 * The method used to convert a JSON string into a WIPServiceResponse object
	 * @param jsonString JSON string to be transformed
	 */
	@Override
	public void fromJSON(String jsonString) {
		// try to extract the JSON details and instantiate the WIPServiceResponse object
		try {
			JSONObject wipServiceResponseJSONObject = new JSONObject(jsonString);
			// "message" is JSON carried as a string and is parsed a second time. It is read before
			// the response is created, so a missing or malformed message leaves the response
			// unset.
			JSONObject messageJSONObject = new JSONObject(wipServiceResponseJSONObject.getString("message"));
			wipServiceResponse = new WIPServiceResponse();
			// A failure from here on leaves a partly filled response.
			wipServiceResponse.setSuccess(wipServiceResponseJSONObject.getBoolean("success"));
			wipServiceResponse.setResult(wipServiceResponseJSONObject.getString("result"));
			wipServiceResponse.setMessageCode(messageJSONObject.getInt("code"));
			wipServiceResponse.setMessageText(messageJSONObject.getString("text"));			
		} catch (JSONException e) {
			// in case of errors output the stack
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to retrieve the WIPServiceResponse object after the JSON parsing operation
	 * @return the WIPServiceResponse object
	 */
	public WIPServiceResponse getResponse() {
		return wipServiceResponse;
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
