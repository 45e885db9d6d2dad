package com.quatevia.sharkfest.datasources.remote;

/**
 * Interface for all JSON parsers classes
 *
 */
interface JSONizable {
    
	/**
	 * Convert JSON string into an object 
	 * The class implementing this method should add code here and return
	 * the desired resulting object
	 * @param jsonString the JSON string to convert
	 */
	public void fromJSON(String jsonString);

	/**
	 * Convert an object into JSON string
	 * The class implementing this method should instantiate a JSONObject or 
	 * JSONArray depending on the object to be converted.
	 * @param object the object to convert
	 * @return the JSON string
	 */
	public String toJSON(Object object);

}
