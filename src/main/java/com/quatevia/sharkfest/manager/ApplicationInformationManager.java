/*
 * Wraps one ApplicationInformationDb, kept in the app's files directory under "appinfodb", to read
 * and save the ApplicationInformation record. Call setContext before open, and open before any
 * other call, because the database field stays null until open. get and set are synchronized on
 * the manager.
 */
package com.quatevia.sharkfest.manager;

import android.content.Context;

import com.quatevia.sharkfest.datasources.local.ApplicationInformationDb;
import com.quatevia.sharkfest.model.ApplicationInformation;

import java.io.File;

public class ApplicationInformationManager
{
	private Context context;
	private ApplicationInformationDb applicationInformationDb;

	public void setContext(Context context) {
		this.context = context;
	}
	
	public void open()
	{
		applicationInformationDb = new ApplicationInformationDb(new File(context.getFilesDir(), "appinfodb"));
		applicationInformationDb.open();
	}

	public void close()
	{
		applicationInformationDb.close();
	}

	public synchronized ApplicationInformation getApplicationInformation()
	{
        return applicationInformationDb.getApplicationInformation();
	}

	public synchronized void setApplicationInformation(ApplicationInformation applicationInformation)
	{
        applicationInformationDb.save(applicationInformation);
	}
}
