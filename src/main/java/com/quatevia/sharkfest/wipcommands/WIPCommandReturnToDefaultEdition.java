package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.GlobalApplicationVariables;
import com.quatevia.sharkfest.enums.PageAnimation;

/**
 * Returns to the default edition by running a view-edition command synchronously, after the page
 * data stack is cleared.
 */
public class WIPCommandReturnToDefaultEdition extends WIPCommand
{
	/**
	 * Holds the page number to be loaded as a starting point.
	 */
	private int pageNo;
	
	
	
	// ########## Default Constructor(s) ###################################################################
	public WIPCommandReturnToDefaultEdition()
	{
		
	}

	
	
	// ########## Public Method(s) #########################################################################
	public void run() 
	{
		/* 
		 * Clear the stack of page data when returning to the default edition.
		 */
		this.flipletActivity.getWebviewManager().clearPageDataStack();
		
		/* 
		 * Delegate the work to the View Edition command.
		 */
		WIPCommandViewEdition wipCommandViewEdition = new WIPCommandViewEdition();
		// The delegate gets this command's activity and callback, so the client hears from the
		// view-edition command, not from this one; it opens with a fade at the stored pageNo.
		wipCommandViewEdition.setFlipletActivity(this.flipletActivity);
		wipCommandViewEdition.setHandleId(GlobalApplicationVariables.DEFAULT_EDITION_ID);
		wipCommandViewEdition.setAnimation(PageAnimation.Fade.toString());		
		wipCommandViewEdition.setPageNo(this.pageNo);
		wipCommandViewEdition.setCallback(this.callback);
		
		wipCommandViewEdition.run();
	}
	
	/**
	 * Sets the page number to be located as a starting point.
	 * 
	 * @param pageNo The page number to be referenced as a starting point. 
	 */
	public void setPageNo(int pageNo)
	{
		this.pageNo = pageNo;
	}
}
