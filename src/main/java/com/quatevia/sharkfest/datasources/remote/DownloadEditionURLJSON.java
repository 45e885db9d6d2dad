package com.quatevia.sharkfest.datasources.remote;

import com.quatevia.sharkfest.model.DownloadEditionURL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class used to generate a DownloadEditionURL object from the JSON string 
 *
 */
public class DownloadEditionURLJSON implements JSONizable {

	// the DownloadEditionURL object
	private DownloadEditionURL downloadEditionURL;
	
	/**
	 * The method used to convert a JSON string into a DownloadEditionURL object
	 * @param jsonString JSON string to be transformed
	 */
	@Override
	public void fromJSON(String jsonString) {
		// try to extract the JSON details and instantiate the DownloadEditionURL object
		try {
			JSONObject downloadEditionURLSONObject = new JSONObject(jsonString);
			// The object is created before the key is read. A missing "edition_url" leaves a
			// non-null response with no URL, while invalid JSON leaves it unset.
			downloadEditionURL = new DownloadEditionURL();
			downloadEditionURL.setEditionURL(downloadEditionURLSONObject.getString("edition_url"));
		} catch (JSONException e) {
			// in case of errors output the stack
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to retrieve the DownloadEditionURL object after the JSON parsing operation
	 * @return the DownloadEditionURL object
	 */
	public DownloadEditionURL getResponse() {
		return downloadEditionURL;
	}
	
	/**
	 * Method to convert an object into JSON string
	 * @param object the object to be converted to JSON
	 */
	@Override
	public String toJSON(Object object) {
		// This class does not serialize, so it always returns an empty string.
		return "";
	}

}
