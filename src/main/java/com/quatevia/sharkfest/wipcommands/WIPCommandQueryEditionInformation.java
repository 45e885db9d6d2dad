package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.datasources.remote.EditionJSON;
import com.quatevia.sharkfest.datasources.remote.WIPServiceResponseJSON;
import com.quatevia.sharkfest.enums.QueryType;
import com.quatevia.sharkfest.model.Edition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a client query for editions: local editions directly, or remote editions fetched from
 * the web service and merged into local storage. Every branch that reaches the service answers
 * through callback.success, even when the call fails.
 */
public class WIPCommandQueryEditionInformation extends WIPCommand
{	
	/**
	 * Holds information about the command to be executed.
	 */
	private int queryType;
	
	/**
	 * A string builder to hold the values returned from the web service call
	 * to available editions of the application.
	 */
	private StringBuilder result;
	
	
	
	// ########## Default Constructor(s) ###################################################################
	public WIPCommandQueryEditionInformation()
	{
		
	}

	
	
	// ########## Public Method(s) #########################################################################
	public void run() 
	{
		// Without an edition manager nothing runs and no callback fires.
		if (this.flipletActivity.getEditionManager() != null)
		{
			/* 
			 * Obtain the authentication token to be used in the call.
			 */
			String authToken = this.getUserAuthenticationToken();
			
			/* 
			 * Initializes the string builder to hold the web service call result.
			 */
			this.result = new StringBuilder();
			
			// A local query is answered synchronously, with no web service call.
			if (this.queryType == QueryType.LOCAL_EDITIONS.getValue())
			{
				List<Edition> responseEditions = this.flipletActivity.getEditionManager().getLocalEditions();
				this.markLocal(responseEditions);
				
				EditionJSON editionJSON = new EditionJSON();				
				this.responseJSON.put("success", "TRUE");
				this.responseJSON.put("editions", editionJSON.toJSON(responseEditions));
				
				if (this.callback != null)
				{
					this.callback.success(this.getJSONResponseString());
				}								
			}
			else
			{
				/* 
				 * Define a callback responder to fire up when the service call is
				 * issued successfully. The response is parsed into a series of edition
				 * objects that are handed to the edition manager and whose cover images
				 * are downloaded.
				 */
				AsyncCommandResponder getEditionsRequestCompleteResponder = new AsyncCommandResponder()
				{
					// Runs after the web service has filled result, so the response text is read
					// from the builder rather than from a parameter.
					public Object call() throws Exception 
					{
						WIPServiceResponseJSON wipServiceResponseJSON = new WIPServiceResponseJSON();				
						wipServiceResponseJSON.fromJSON(WIPCommandQueryEditionInformation.this.result.toString());
						JSONArray jsonArray = new JSONObject(wipServiceResponseJSON.getResponse().getResult()).getJSONArray("edition_list");
						
						
						EditionJSON editionJSON = new EditionJSON();
						editionJSON.fromJSON(jsonArray.toString());
						
						// A zero-length array makes toArray allocate one of exactly the list's
						// size.
						Edition[] editions = new Edition[0];
						editions = editionJSON.getEditions().toArray(editions);
						
						List<Edition> responseEditions;
						// A remote query answers with only the editions the service returned; any
						// other non-local query type answers with every known edition.
						if (WIPCommandQueryEditionInformation.this.queryType == QueryType.REMOTE_EDITIONS.getValue())
						{
							/* 
							 * Update the local data storage with the available remote editions
							 * and respond with the remote editions only.
							 */							
							List<Edition> updatedEditions = WIPCommandQueryEditionInformation.this.flipletActivity.getEditionManager().updateEditionInformation(editions,false);
							
							// Blocks until every updated edition's cover callback has fired, so
							// the response is sent only after the cover paths are saved.
							WIPCommandQueryEditionInformation.this.downloadEditionCoverImages(updatedEditions);								
							responseEditions = new ArrayList<Edition>();
							// The response holds the parsed remote editions, not the
							// updatedEditions list.
							Collections.addAll(responseEditions, editions);							
						}
						else
						{								
							/* 
							 * Update the local data storage with the available remote editions
							 * and respond with all known editions.
							 */
							List<Edition> updatedEditions = WIPCommandQueryEditionInformation.this.flipletActivity.getEditionManager().updateEditionInformation(editions,false);
								
							WIPCommandQueryEditionInformation.this.downloadEditionCoverImages(updatedEditions);
							responseEditions = WIPCommandQueryEditionInformation.this.flipletActivity.getEditionManager().getAllEditions();						
						}
						
						/* 
						 * Sort and mark the editions with "local" flag.
						 */
						Collections.sort(responseEditions, new EditionsComparator());
						// The local flag is recomputed from isInstalled on every response, after
						// sorting, overwriting whatever the parsed data carried.
						WIPCommandQueryEditionInformation.this.markLocal(responseEditions);
						
						/* 
						 * Generate a success status message and the list of editions to be sent in the 
						 * JSON response string to the client.
						 */
						WIPCommandQueryEditionInformation.this.responseJSON.put("success", "TRUE");
						WIPCommandQueryEditionInformation.this.responseJSON.put("editions", editionJSON.toJSON(responseEditions));
						
						/* 
						 * Use the success callback responder to send the edition response string
						 * to the client via the JSON string representative of this command's response.	
						 */
						if (WIPCommandQueryEditionInformation.this.callback != null) 
						{
							WIPCommandQueryEditionInformation.this.callback.success(WIPCommandQueryEditionInformation.this.getJSONResponseString());
						}
						
						return true;
					}
				};
				
				/* 
				 * Define a callback responder to fire up when the service call fails. The response
				 * to the client will only contain the local editions.				
				 */
				AsyncCommandResponder getEditionsRequestErrorResponder =  new AsyncCommandResponder()
				{
					// A failed call still reports through callback.success, with success "FALSE"
					// and only the locally stored editions, so the client always receives a list.
					public Object call() throws Exception 
					{							
						List<Edition> responseEditions = WIPCommandQueryEditionInformation.this.flipletActivity.getEditionManager().getLocalEditions();
						WIPCommandQueryEditionInformation.this.markLocal(responseEditions);
						
						/* 
						 * Generate a failure status message and the list of editions to be sent 
						 * in the JSON response string to the client.
						 */
						EditionJSON editionJSON = new EditionJSON();
						WIPCommandQueryEditionInformation.this.responseJSON.put("success", "FALSE");
						WIPCommandQueryEditionInformation.this.responseJSON.put("editions", editionJSON.toJSON(responseEditions));
						
						/* 
						 * Use the success callback responder to send the edition response string
						 * again to the client via the JSON string representative of this command's response.
						 */
						if (WIPCommandQueryEditionInformation.this.callback != null)
						{
							WIPCommandQueryEditionInformation.this.callback.success(WIPCommandQueryEditionInformation.this.getJSONResponseString());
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
	}
	
	/**
	 * Sets the type of the query.
	 * 
	 * @param queryType The type of the query, compared against the {@link QueryType} values.
	 */
	public void setQueryType(int queryType)
	{
		this.queryType = queryType;
	}
	
	
	
	// ########## Private Method(s) ########################################################################
	
	private void downloadEditionCoverImages(List<Edition> updatedEditions)
	{
		/* 
		 * Set up a processing flow that guarantees that this method will not
		 * return until all cover images of the updated editions have been downloaded.
		 */		
		final CountDownLatch coverImageDownloadSignal = new CountDownLatch(updatedEditions.size());
		
		// The latch gets one count per edition, so an empty list gives zero and await returns at
		// once. A download whose responder never fires leaves await blocked.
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
																		  					  		  WIPCommandQueryEditionInformation.this.flipletActivity.getCoverImagesDownloadManager().getDownloadDirectory() + "/" +
																		  					  		  editionForCoverImage.getEditionId() + 
																		  					  		  WIPCommandQueryEditionInformation.this.flipletActivity.getCoverImagesDownloadManager().getFileExtension();
																		  		editionForCoverImage.setEditionCoverImage(fileName);
																		  		WIPCommandQueryEditionInformation.this.flipletActivity.getEditionManager().saveEdition(editionForCoverImage);
																		  		// The count is released only after the path is
																		  		// saved; if setEditionCoverImage or saveEdition
																		  		// throws, this edition's count is never released.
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
			// Interruption is only logged, and the caller goes on to build its response while
			// downloads may still be pending.
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets each edition's local flag in place, with one isInstalled lookup per edition.
	 */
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
	
		
	
	// ########## Inner Class(es) ##########################################################################
	
	private class EditionsComparator implements Comparator<Object>
	{
		/**
		 * Orders newest first: a larger getEditionInternalTimePublic sorts earlier, e.g. 200
		 * before 100, and equal values compare as 0. Comparing instead of subtracting keeps long
		 * values from overflowing an int.
		 */
		@Override
		public int compare(Object lhs, Object rhs) 
		{
			// Elements must be Edition; anything else throws ClassCastException.
			long p1 = ((Edition) lhs).getEditionInternalTimePublic();
			long p2 = ((Edition) rhs).getEditionInternalTimePublic();
			
			return (p1 < p2 ? 1 : (p1 > p2 ? -1 : 0));
		}		
	}
}
