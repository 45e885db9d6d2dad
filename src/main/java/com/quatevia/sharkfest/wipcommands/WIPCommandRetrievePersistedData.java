package com.quatevia.sharkfest.wipcommands;

/**
 * Looks up one persisted application value by name and returns it as a string.
 */
public class WIPCommandRetrievePersistedData extends WIPCommand
{
	/**
	 * Holds the name of the value to be retrieved from the persisted application
     * data.
	 */
	private Object valueName;
	
	
	
	// ########## Public Method(s) #########################################################################
	public void run() 
	{
		try
		{
			// The name is wrapped in a single-key array and the field then holds that array, so a
			// second run fails the String cast and takes the error path.
			String[] arrKeys = new String[]{(String) valueName};
			valueName = arrKeys;
			Object valueContent = flipletActivity.getEditionManager().getApplicationData(arrKeys);
			
			if (valueContent != null)
			{
				responseJSON.put("success", "TRUE");
				responseJSON.put("value_content", valueContent.toString());
			}
			else
			{
				responseJSON.put("success", "FALSE");
				responseJSON.put("message", "Value for key not found");
			}
			
			if (callback != null)
			{
				callback.success(getJSONResponseString(false));
			}
		}
		catch (Exception e)
		{
			// Any exception, including a name that is not a String, yields "Internal error"
			// through callback.error.
			responseJSON.put("message", "Internal error");
			
			if (callback != null)
			{
				callback.error(getJSONResponseString());
			}
		}
	}
	
	/**
	 * Sets the value name.
	 * 
	 * @param valueName The name of the value to be retrieved.
	 */
	public void setValueName(Object valueName)
	{
		this.valueName = valueName;
	}
}
