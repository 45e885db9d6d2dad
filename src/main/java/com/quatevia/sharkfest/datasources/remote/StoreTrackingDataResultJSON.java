package com.quatevia.sharkfest.datasources.remote;

import com.quatevia.sharkfest.model.StoreTrackingDataResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class used to generate a StoreTrackingDataResult object from the JSON string 
 *
 */
public class StoreTrackingDataResultJSON implements JSONizable {

	// the StoreTrackingDataResult object
	private StoreTrackingDataResult storeTrackingDataResult;
	
	/**
	 * The method used to convert a JSON string into a StoreTrackingDataResult object
	 * @param jsonString JSON string to be transformed
	 */
	@Override
	public void fromJSON(String jsonString) {
		// try to extract the JSON details and instantiate the StoreTrackingDataResult object
		try {
			JSONObject storeTrackingDataResultJSONObject = new JSONObject(jsonString);
			// getString also turns a JSON boolean into text, so both true and " TRUE " count as
			// stored and any other value means false. A missing key throws before the result is
			// created, which leaves the response unset.
			boolean isStored = storeTrackingDataResultJSONObject.getString("is_stored").trim().toLowerCase().equals("true");
			storeTrackingDataResult = new StoreTrackingDataResult();
			storeTrackingDataResult.setStored(isStored);			
		} catch (JSONException e) {
			// in case of errors output the stack
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to retrieve the StoreTrackingDataResult object after the JSON parsing operation
	 * @return the StoreTrackingDataResult object
	 */
	public StoreTrackingDataResult getResponse() {
		return storeTrackingDataResult;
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
