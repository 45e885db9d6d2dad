package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.datasources.remote.EditionJSON;
import com.quatevia.sharkfest.datasources.remote.WIPServiceResponseJSON;
import com.quatevia.sharkfest.model.Edition;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the available editions, merges them into local storage using the update flag, downloads
 * their covers and answers with every known edition.
 */
public class WIPCommandRefreshEditionInformation extends WIPCommand
{	
	/**
	 * Flag passed to the edition manager when updating the local editions
	 * with the remote ones.
	 */
	private boolean update;
	
	/**
	 * A string builder to hold the values returned from the web service call
	 * to available editions of the application.
	 */
	private StringBuilder result;
	
	
		
	// ########## Default Constructor(s) ###################################################################
	public WIPCommandRefreshEditionInformation()
	{
		
	}

	
	
	// ########## Public Method(s) #########################################################################
	public void run() 
	{
		// The guard checks the web service, not the edition manager; without a web service no
		// callback fires.
		if (this.flipletActivity.getWIPWebservice() != null)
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
			 * Define a callback responder to fire up when the service call is
			 * issued successfully. The response is parsed into a series of edition
			 * objects that are handed to the edition manager and whose cover images
			 * are downloaded.
			 */
			AsyncCommandResponder getEditionsRequestCompleteResponder = new AsyncCommandResponder()
			{
				// Runs after the web service has filled result.
				public Object call() throws Exception 
				{
					WIPServiceResponseJSON wipServiceResponseJSON = new WIPServiceResponseJSON();				
					wipServiceResponseJSON.fromJSON(WIPCommandRefreshEditionInformation.this.result.toString());
					JSONArray jsonArray = new JSONObject(wipServiceResponseJSON.getResponse().getResult()).getJSONArray("edition_list");
					
					
					EditionJSON editionJSON = new EditionJSON();
					editionJSON.fromJSON(jsonArray.toString());
					
					// The array is sized from the JSON array length. If getEditions() returns
					// fewer items, toArray fills the front and sets the next slot to null.
					Edition[] editions = editionJSON.getEditions().toArray(new Edition[jsonArray.length()]);					

					/* 
					 * Update the local data storage with the available remote editions.
					 */
					List<Edition> updatedEditions = WIPCommandRefreshEditionInformation.this.flipletActivity.getEditionManager().updateEditionInformation(editions,
																																						  WIPCommandRefreshEditionInformation.this.update);						
					// Blocks until every updated edition's cover callback has fired, so the
					// response carries the saved cover paths.
					WIPCommandRefreshEditionInformation.this.downloadEditionCoverImages(updatedEditions);
					
					// The response lists all known editions, not only those the service returned,
					// and unlike the query command it is not sorted.
					List<Edition> responseEditions = WIPCommandRefreshEditionInformation.this.flipletActivity.getEditionManager().getAllEditions();
					
					WIPCommandRefreshEditionInformation.this.markLocal(responseEditions);
					
					WIPCommandRefreshEditionInformation.this.responseJSON.put("success", "TRUE");
					WIPCommandRefreshEditionInformation.this.responseJSON.put("editions", editionJSON.toJSON(responseEditions));								
					
					/* 
					 * Use the success callback responder to send the edition response string
					 * to the client via the JSON string representative of this command's response.	
					 */
					if (WIPCommandRefreshEditionInformation.this.callback != null)
					{
						WIPCommandRefreshEditionInformation.this.callback.success(WIPCommandRefreshEditionInformation.this.getJSONResponseString());
					}
					
					return true;
				}
			};
			
			/* 
			 * Define a callback responder to fire up when the service call fails. The response
			 * to the client will contain an empty list.				
			 */
			AsyncCommandResponder getEditionsRequestErrorResponder =  new AsyncCommandResponder()
			{
				// A failed call reports success "TRUE" with an empty list, the same shape as a
				// service that returned no editions.
				public Object call() throws Exception 
				{							
					List<Edition> responseEditions = new ArrayList<Edition>();
										
					/* 
					 * Generate a status message and the list of editions to be sent 
					 * in the JSON response string to the client.
					 */
					EditionJSON editionJSON = new EditionJSON();
					WIPCommandRefreshEditionInformation.this.responseJSON.put("success", "TRUE");
					WIPCommandRefreshEditionInformation.this.responseJSON.put("editions", editionJSON.toJSON(responseEditions));
					
					/* 
					 * Use the success callback responder to send the edition response string
					 * again to the client via the JSON string representative of this command's response.
					 */
					if (WIPCommandRefreshEditionInformation.this.callback != null)
					{
						WIPCommandRefreshEditionInformation.this.callback.success(WIPCommandRefreshEditionInformation.this.getJSONResponseString());
					}
					
					return true;
				}
			};
			
			/* 
			 * Execute the service call.
			 */
			this.flipletActivity.getWIPWebservice().getAvailableEditions(authToken, 
								 										 this.result, 
								 										 getEditionsRequestCompleteResponder, 
								 										 getEditionsRequestErrorResponder);
		}			
	}
	
	/**
	 * Sets the update flag passed to the edition manager.
	 * 
	 * @param update The flag used when updating the edition information.
	 */
	public void setUpdate(boolean update)
	{
		// Passed as the second argument to updateEditionInformation; the query command always
		// passes false there.
		this.update = update;
	}
	
	
	
	// ########## Private Method(s) ########################################################################
	
	private void downloadEditionCoverImages(List<Edition> updatedEditions)
	{
		/* 
		 * Set up a processing flow that guarantees that this method will not
		 * return until all cover images of the updated editions have been downloaded.
		 */		
		final CountDownLatch coverImageDownloadSignal = new CountDownLatch(updatedEditions.size());
		
		// The latch gets one count per edition; an empty list gives zero and await returns at
		// once.
		for (final Edition editionForCoverImage : updatedEditions)
		{
			/* 
			 * Call the cover image download manager to save it into the appropriate
			 * file location and then update the cover image file path to each corresponding
			 * edition.
			 */						
			this.flipletActivity.getCoverImagesDownloadManager().download(editionForCoverImage.getEditionId(), 
																		  editionForCoverImage.getEditionCoverImage(), 
																		  new AsyncCommandResponder()
																		  {
																		  	public Object call() throws Exception 
																		  	{
																		  		String fileName = "file://" + 
																		  					  		  WIPCommandRefreshEditionInformation.this.flipletActivity.getCoverImagesDownloadManager().getDownloadDirectory() + "/" +
																		  					  		  editionForCoverImage.getEditionId() + 
																		  					  		  WIPCommandRefreshEditionInformation.this.flipletActivity.getCoverImagesDownloadManager().getFileExtension();
																		  		editionForCoverImage.setEditionCoverImage(fileName);
																		  		WIPCommandRefreshEditionInformation.this.flipletActivity.getEditionManager().saveEdition(editionForCoverImage);
																		  		// Released only after the edition is saved; an
																		  		// exception before this line leaves await blocked.
																		  		coverImageDownloadSignal.countDown();
																		  		
																		  		return true;
																		  	}
																		  });
		}
		
		try 
		{
			coverImageDownloadSignal.await();
		} 
		catch (InterruptedException e) 
		{
			// Interruption is only logged, and the response is built even if downloads are still
			// pending.
			e.printStackTrace();
		}
	}
	
	private void markLocal(List<Edition> responseEditions)
	{
		for (Edition edition : responseEditions)
		{
			if (this.flipletActivity.getEditionManager().isInstalled(edition.getEditionId()))
			{
				edition.setLocal(true);
			}
			else
			{
				edition.setLocal(false);
			}
		}
	}
}
