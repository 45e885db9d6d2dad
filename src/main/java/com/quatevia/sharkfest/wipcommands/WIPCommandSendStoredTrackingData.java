package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Reports the stored tracking data and re-sends either one entry or all entries by posting store
 * commands to the main handler.
 */
public class WIPCommandSendStoredTrackingData extends WIPCommand
{	
	/**
	 * Holds information about the command to be executed. Will only contain a single tracking
	 * hash to the corresponding stored data. Left as an empty string will resend all available locally
	 * stored tracking data.
	 */
	private String trackingHash;
	
	
	
	// ########## Default Constructor(s) ###################################################################
	public WIPCommandSendStoredTrackingData()
	{
		
	}

	
	
	// ########## Public Method(s) #########################################################################
	public void run() 
	{		
		try
		{			
			this.responseJSON.put("success", "TRUE");
			// This first response is sent before anything is removed, so the count and keys
			// reflect the state on entry.
			this.responseJSON.put("count", this.flipletActivity.getStoredData().size());
			this.responseJSON.put("trackingDataList", this.getStoredDataKeys());
			
			/* 
			 * Construct and dispatch the initial response string indicating the total count
			 * of stored data and the keys therein.
			 */
			if (this.callback != null)
			{
				this.callback.success(this.getJSONResponseString());
			}
			
			// trackingHash must not be null; null throws and lands in the catch, which fires an
			// error event into the web view.
			if (this.trackingHash.length() > 0)
			{
				/* 
                 * Initiate the upload of a single tracking data to the server. 
                 */
				String trackingData = this.flipletActivity.getStoredData().get(this.trackingHash);
				
				if (trackingData != null)
				{
					/* 
					 * Delegate the work to a new store tracking data command.
					 */
					WIPCommandStoreTrackingData storeTrackData = new WIPCommandStoreTrackingData();
					storeTrackData.setFlipletActivity(this.flipletActivity);
					storeTrackData.setTrackingData(trackingData);
					storeTrackData.setCallback(this.callback);
					storeTrackData.setSendToServer(true);
					// The entry is removed before the posted command runs; the command already
					// holds its data.
					this.flipletActivity.getStoredData().remove(this.trackingHash);
					

					/* 
                     * Use the main handler to process the command at a later time.
                     */
					FlipletActivity.getMainHandler().post(storeTrackData);
					
					// The second response carries the count after removal, so the callback sees
					// success twice, and the posted store command also receives it.
					this.responseJSON.put("success", "TRUE");
					this.responseJSON.put("count", this.flipletActivity.getStoredData().size());
					this.responseJSON.put("trackingDataList", this.getStoredDataKeys());
					
					/* 
                     * Construct and dispatch the updated response string indicating the total count
                     * of stored data and the keys therein.
                     */
					if (this.callback != null)
					{
						this.callback.success(this.getJSONResponseString());
					}
				}
				else
				{
					this.responseJSON.put("success", "FALSE");
					this.responseJSON.put("message", "Data does not exist");
					
					if (this.callback != null)
					{
						// Arrives after the initial success callback, so a missing hash gives the
						// client a success followed by an error.
						this.callback.error(this.getJSONResponseString());
					}
				}
			}
			else
			{
				/* 
                 * Initiate the upload of all of the tracking data to the server.
                 */
				HashMap<String, String> storedData = new HashMap<String, String>(this.flipletActivity.getStoredData());
				
				// Iterating a copy lets entries be removed from the stored map inside the loop
				// without a ConcurrentModificationException. No updated response is sent in this
				// branch.
				for (Map.Entry<String, String> entry : storedData.entrySet())
				{				
					/* 
					 * Delegate the work to a new store tracking data command.
					 */
					WIPCommandStoreTrackingData storeTrackData = new WIPCommandStoreTrackingData();
					storeTrackData.setFlipletActivity(this.flipletActivity);
					
					storeTrackData.setTrackingData(entry.getValue());
					storeTrackData.setCallback(this.callback);
					storeTrackData.setSendToServer(true);
					
					/* 
					 * Use the main handler to process the command at a later time.
					 */
					FlipletActivity.getMainHandler().post(storeTrackData);
					this.flipletActivity.getStoredData().remove(entry.getKey());
				}
			}
		}
		catch (final Exception exp)
		{
			/* 
			 * Construct the JavaScript to retrieve the information about the
			 * failure, set the events on the web view and issue the call.
			 */
			this.flipletActivity.runOnUiThread(new Runnable()
			{	
				// WebView calls must run on the UI thread; JSONObject.quote escapes the exception
				// text into a JavaScript string literal.
				public void run()
				{
					/*
					 * JavaScript formulated as a string that is assigned to the javascript to be loaded
					 * within the current active web view.
					 */
					String js = "var event = new CustomEvent('flDataTrackingSent' ," + 
							"{\"detail\": {" + 
								"\"status\" : \"error\"," + 
								"\"response\" :" + JSONObject.quote(exp.toString()) + 
								"},\"bubbles\": true,\"cancelable\": true}" + 
							");document.dispatchEvent(event);";
									
					/*
					 * Loads the JavaScript into the currently active webview.
					 */						
					WIPCommandSendStoredTrackingData.this.flipletActivity.getWebviewManager().getActiveWebview().loadUrl("javascript:" + js);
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
	 * Obtain a list of the currently stored data keys.
	 * 
	 * @return Returns a list (ArrayList) of currently stored data keys.
	 */
	private ArrayList<String> getStoredDataKeys()
	{
		// Keys come out in the stored map's iteration order.
		ArrayList<String> keys = new ArrayList<String>();
		
		for (Map.Entry<String, String> entry : this.flipletActivity.getStoredData().entrySet())
		{
			keys.add(entry.getKey());
		}
		
		return keys;
	}
	



	// ########## Setters/Getters ##########################################################################
	
	/**
	 * Sets the target tracking data key into the stored data.
	 * 
	 * @param trackingHash Either the value of the corresponding stored data key or an empty string
     * to signify that all stored data is to be uploaded.
	 */
	public void setTrackingHash(String trackingHash)
	{
		this.trackingHash = trackingHash;
	}
}
