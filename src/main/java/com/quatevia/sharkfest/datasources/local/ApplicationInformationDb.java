/*
 * Keeps ApplicationInformation records keyed by installation id, and can read back the record at
 * the start of the store's key order when no id is known.
 */
package com.quatevia.sharkfest.datasources.local;

import com.litl.leveldb.Iterator;
import com.quatevia.sharkfest.model.ApplicationInformation;

import java.io.File;

public class ApplicationInformationDb extends FlipletDb {

	public ApplicationInformationDb(File path) {
		super(path);
	}

	public void save(ApplicationInformation applicationInformation) {
		put(applicationInformation.getInstallationId(), applicationInformation);
	}

	public ApplicationInformation load(String key) {
		return (ApplicationInformation) get(key);
	}
	
	public ApplicationInformation getApplicationInformation() {
		ApplicationInformation applicationInformation = null;

		// The loop breaks after its first pass, so at most one entry is read; an empty store
		// leaves the result null.
		Iterator dbCompleteIterator = iterator();
		dbCompleteIterator.seekToFirst();
		// only the first entry is read
		while (dbCompleteIterator.isValid()) {
			// get the application information
			applicationInformation = (ApplicationInformation) toObject(dbCompleteIterator.getValue());
			break;
		}
		dbCompleteIterator.close();
		
		return applicationInformation;
	}
	
}
