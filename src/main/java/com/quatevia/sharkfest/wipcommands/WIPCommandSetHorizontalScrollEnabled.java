/*
 * When enabled and the active web view shows an edition, this collects that edition's page URLs
 * and fetches a snapshot of each page in the screen's orientation. It hands the URLs and snapshots
 * to the web view manager to turn on slide gestures, then reports success through the callback.
 * When disabled, or when the active view has no usable edition tag, it skips the gesture setup but
 * still reports success.
 */
package com.quatevia.sharkfest.wipcommands;

import android.content.res.Configuration;

import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.manager.FlipletBitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class WIPCommandSetHorizontalScrollEnabled extends WIPCommand
{	
	/**
	 * Holds information about the command to be executed.
	 */
	private boolean enable;
	
	
	
	// ########## Default Constructor(s) ###################################################################
	public WIPCommandSetHorizontalScrollEnabled()
	{
		
	}

	
	
	// ########## Public Method(s) #########################################################################
	public void run() 
	{
		// Without the activity or its web view manager, no reply is sent at all.
		if ((this.flipletActivity != null) && (this.flipletActivity.getWebviewManager() != null))
		{
			// "-1" marks "no readable tag" and is kept when reading the active view's tag throws.
			String editionLoadedInActiveWebview = "-1";
			
			try
			{
				editionLoadedInActiveWebview = this.flipletActivity.getWebviewManager().getActiveWebview().getTag(R.string.webUrl).toString();
			}
			catch (Exception e)
			{
				// Do nothing.
			}
			
			// The first path segment of the tag is the edition id: a tag such as "12/p3.html"
			// passes, while "-1" or id "0" goes straight to the success reply.
			if (editionLoadedInActiveWebview.equals("-1") || editionLoadedInActiveWebview.split("/")[0].equals("0"))
			{						
				
			}
			else if (this.enable)
			{														
				/* 				
				 * Getting the currently loaded web page URL, from the active web view.
				 * Also we obtain the array with the "scrolled" pages URL.
				 */
				String currentLoadedPageUrl = this.flipletActivity.getWebviewManager().getCurrentURL();
				String editionId = currentLoadedPageUrl.split("/")[0];
				
				// Id "0" skips the gesture setup, and success is reported as on the other paths.
				if (editionId.equals("0"))
				{
					this.responseJSON.put("success", "TRUE");
					if (this.callback != null) this.callback.success(this.getJSONResponseString());
					// Returning here keeps the success reply at the end from being sent a second
					// time.
					return;
				}
				
				
				List<String> urls = this.flipletActivity.getEditionManager().getPageURLS(Integer.parseInt(editionId));
				
				List<FlipletBitmapFactory> snapshots = new ArrayList<FlipletBitmapFactory>();
				
				PageOrientation pageOrientation = this.flipletActivity.getCurrentDisplayedEditionOrientation();
				// Both is resolved from the device configuration: portrait gives Portrait and any
				// other orientation gives Landscape.
				if (pageOrientation.equals(PageOrientation.Both))
				{					
					if (this.flipletActivity.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
					{
						pageOrientation = PageOrientation.Portrait;
					}
					else
					{
						pageOrientation = PageOrientation.Landscape;
					}
				}				
				
				for (String url : urls)
				{	
					// Snapshots are added in URL order, so index i of snapshots matches index i of
					// urls.
					snapshots.add(this.flipletActivity.getSnapshotManager().getSnapshot(url, pageOrientation));	
				}
				
				this.flipletActivity.getWebviewManager().enableSlideGestureWithPages(currentLoadedPageUrl, urls, snapshots, pageOrientation);
			}
			
			this.responseJSON.put("success", "TRUE");
			
			if (this.callback != null)
			{
				this.callback.success(this.getJSONResponseString());
			}
		}
	}
	
	
	
	// ########## Setters/Getters ##########################################################################
	
	public void setEnable(boolean enable)
	{
		this.enable = enable;
	}
}
