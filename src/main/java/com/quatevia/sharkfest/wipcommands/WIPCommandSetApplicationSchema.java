package com.quatevia.sharkfest.wipcommands;

/**
 * Stores the schema and web service URL on the web service object for later calls.
 */
public class WIPCommandSetApplicationSchema extends WIPCommand
{	
	/**
	 * Holds the name of the currently used schema by the top layer application.
	 */
	private String currentSchema;
	
	/**
	 * Holds the web service url for the application in use by the top layer.
	 */
	private String wsUrl;	
	
	
	
	// ########## Default Constructor(s) ###################################################################
	public WIPCommandSetApplicationSchema()
	{
		
	}

	
	
	// ########## Public Method(s) #########################################################################
	public void run() 
	{
		// Without a web service nothing is set and no callback fires.
		if (this.flipletActivity.getWIPWebservice() != null)
		{
			/*
			 * Set the currently used schema for the top layer application.
			 */
			this.flipletActivity.getWIPWebservice().setCurrentSchema(this.currentSchema);
			
			/*
			 * Set the currently used web service url for the top layer application.
			 */
			this.flipletActivity.getWIPWebservice().setWSUrl(this.wsUrl);
			// The same wsUrl value is used as both URL and endpoint.
			this.flipletActivity.getWIPWebservice().setWSEndpoint(this.wsUrl);				
			
			this.responseJSON.put("success", "TRUE");
			
			if (this.callback != null)
			{
				this.callback.success(this.getJSONResponseString());
			}
		}	
	}
	
	
	
	// ########## Setters/Getters ##########################################################################
	
	public String getCurrentSchema() {
		return currentSchema;
	}

	public void setCurrentSchema(String currentSchema) {
		this.currentSchema = currentSchema;
	}

	public String getWsUrl() {
		return wsUrl;
	}

	public void setWsUrl(String wsUrl) {
		this.wsUrl = wsUrl;
	}
}
