package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.util.SHA1;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Stamps tracking data with an action time and a hash, answers the client at once with that hash,
 * then sends the data to the service. The service outcome reaches the page only as a
 * flDataTrackingSent event in the active web view.
 */
public class WIPCommandSendTrackingData extends WIPCommand
{
	/**
	 * Holds information about the command to be executed.
	 */
	private String trackingData;
	
	/**
	 * A string builder to hold the value returned from the tracking data transmission 
	 * to the server.
	 */
	private StringBuilder result;
	
	
	
	// ########## Default Constructor(s) ###################################################################
	public WIPCommandSendTrackingData()
	{
		
	}

	
	
	// ########## Public Method(s) #########################################################################
	public void run() 
	{
		try
		{
			/* 
			 * Obtain the authentication token to be used in the call.
			 */
			String authToken = this.getUserAuthenticationToken(); 
			
			/* 
			 * Initializes the string builder to hold the web service call result.
			 */
			this.result = new StringBuilder();
			
			/*
			 * Strip surrounding quotes and unescape the inner ones when the data
			 * arrives as a quoted string.
			 */
			if (this.trackingData.charAt(0) == '"' && this.trackingData.charAt(this.trackingData.length() - 1) == '"')
			{
				this.trackingData = this.trackingData.replace("\\\"", "\"");
				this.trackingData = this.trackingData.substring(1, this.trackingData.length() - 1);
			}

			// Input that is not valid JSON, or that parses to something other than an object,
			// throws here and goes to the catch.
			JSONObject json = (JSONObject) new JSONParser().parse(this.trackingData);
			
			/* 
			 * Add the action timestamp to the parsed tracking data. 
			 */
			Long actionTime = System.currentTimeMillis();
			// Milliseconds since the epoch; any action_time already in the input is overwritten.
			json.put("action_time", actionTime);
			
			/*
			 * Generate a new hash key that will be used to identify the current tracking
			 * data.
			 */
			String hashedTimestamp = SHA1.SHA1(actionTime.toString());
			// The hash is SHA1 of the decimal millisecond string, so two calls in the same
			// millisecond get the same hash.
			json.put("tracking_hash", hashedTimestamp);
			
			// What is sent is the re-serialized object with the two added keys. Because
			// json-simple's JSONObject is a HashMap, key order may differ from the input.
			this.trackingData = JSONValue.toJSONString(json);
					
			/* 
			 * Define a callback responder to fire up when the service call is
			 * issued successfully. 
			 */
			AsyncCommandResponder successCallbackResponder = new AsyncCommandResponder()
			{				
				// Runs after the service has filled result; the event is posted to the UI thread
				// because the WebView must be touched there.
				@Override
				public Object call() throws Exception 
				{
					/* 
					 * Construct the JavaScript to retrieve the information about the web service call
					 * success, set the events on the web view (results or error) and issue the call.
					 */
					WIPCommandSendTrackingData.this.flipletActivity.runOnUiThread(new Runnable()					
					{							
						@Override
						public void run() 
						{
							/*
							 * JavaScript formulated as a string that is assigned to the javascript to be loaded
							 * within the current active web view.
							 */
							String js = "var event = new CustomEvent('flDataTrackingSent' ," + 
									"{\"detail\": {" + 
										"\"status\" : \"success\"," + 
										"\"response\" :" + "" + WIPCommandSendTrackingData.this.toJSONLiteral(WIPCommandSendTrackingData.this.result.toString()) + 
										"},\"bubbles\": true,\"cancelable\": true}" + 
									");document.dispatchEvent(event);";
											
							/*
							 * Loads the JavaScript into the currently active webview.
							 */						
							WIPCommandSendTrackingData.this.flipletActivity.getWebviewManager().getActiveWebview().loadUrl("javascript:" + js);							
						}
					});										
					
					return false;
				}
			};
			
			/* 
			 * Define a callback responder to fire up when the service call fails.
			 */
			AsyncCommandResponder failureCallbackResponder =  new AsyncCommandResponder()
			{				
				// Same event as on success, with status "error" and whatever text the service left
				// in result.
				@Override
				public Object call() throws Exception 
				{
					/* 
					 * Construct the JavaScript to retrieve the information about the web service call
					 * failure, set the events on the web view (results or error) and issue the call.
					 */
					WIPCommandSendTrackingData.this.flipletActivity.runOnUiThread(new Runnable()					
					{							
						@Override
						public void run() 
						{
							/*
							 * JavaScript formulated as a string that is assigned to the javascript to be loaded
							 * within the current active web view.
							 */
							String js = "var event = new CustomEvent('flDataTrackingSent' ," + 
									"{\"detail\": {" + 
										"\"status\" : \"error\"," + 
										"\"response\" :" + "" + WIPCommandSendTrackingData.this.toJSONLiteral(WIPCommandSendTrackingData.this.result.toString()) + 
										"},\"bubbles\": true,\"cancelable\": true}" + 
									");document.dispatchEvent(event);";
											
							/*
							 * Loads the JavaScript into the currently active webview.
							 */						
							WIPCommandSendTrackingData.this.flipletActivity.getWebviewManager().getActiveWebview().loadUrl("javascript:" + js);							
						}
					});
					
					return false;
				}
			};
			
			// The client is told success, and given the hash, before the service call is made; the
			// service result never reaches this callback.
			this.responseJSON.put("success", "TRUE");
			this.responseJSON.put("trackingHash", hashedTimestamp);
			
			if (this.callback != null)
			{
				this.callback.success(this.getJSONResponseString());
			}
			
			/* 
			 * Execute the service call.
			 */
			this.flipletActivity.getWIPWebservice().storeTrackingData(authToken, 
										         					  this.trackingData, 
										         					  this.result, 
										         					  successCallbackResponder, 
										         					  failureCallbackResponder);
		}
		catch (final Exception exp)
		{
			/* 
			 * Construct the JavaScript to retrieve the information about the
			 * failure, set the events on the web view and issue the call.
			 */
			this.flipletActivity.runOnUiThread(new Runnable()
			{	
				public void run()
				{
					/*
					 * JavaScript formulated as a string that is assigned to the javascript to be loaded
					 * within the current active web view.
					 */
					String js = "var event = new CustomEvent('flDataTrackingSent' ," + 
							"{\"detail\": {" + 
								"\"status\" : \"error\"," + 
								"\"response\" :" + JSONValue.toJSONString(exp.toString()) + 
								"},\"bubbles\": true,\"cancelable\": true}" + 
							");document.dispatchEvent(event);";
									
					/*
					 * Loads the JavaScript into the currently active webview.
					 */						
					WIPCommandSendTrackingData.this.flipletActivity.getWebviewManager().getActiveWebview().loadUrl("javascript:" + js);
				}
			});
			
			if (this.callback != null)
			{
				// The error callback receives a plain resource string, not JSON.
				this.callback.error(this.flipletActivity.getString(R.string.webservice_connection_error));
			}
		}
	}
	
	

	// ########## Private Method(s) ########################################################################
	
	/**
	 * Re-serializes a web service response as a JSON literal; a response that is not
	 * valid JSON is passed on as a JSON string.
	 * 
	 * @param value The raw response text.
	 * @return The JSON literal representing the response.
	 */
	private String toJSONLiteral(String value)
	{
		// Valid JSON is re-emitted as itself, e.g. {"a":1} stays an object; non-JSON text such as
		// ok becomes the string "ok".
		try
		{
			return JSONValue.toJSONString(new JSONParser().parse(value));
		}
		catch (Exception e)
		{
			return JSONValue.toJSONString(value);
		}
	}
	
	

	// ########## Setters/Getters ##########################################################################
	
	/**
	 * Sets a (JSON-formatted) tracking data that is to be sent to the web service.
	 * 
	 * @param data A (JSON-formatted) tracking data that is to be sent to the web service.
	 */
	public void setTrackingData(String data)
	{
		this.trackingData = data;
	}
}
