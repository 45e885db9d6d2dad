package com.quatevia.sharkfest.datasources.local;

import com.litl.leveldb.Iterator;
import com.quatevia.sharkfest.GlobalApplicationVariables;
import com.quatevia.sharkfest.model.Edition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditionDb extends FlipletDb {

	public EditionDb(File path) {
		super(path);
	}

	public void save(Edition edition) {
		put(edition.getEditionId(), edition);
	}

	/**
	 * Keys match by their serialized bytes, and the int is boxed to Integer, so this finds only
	 * entries saved under an Integer id.
	 */
	public Edition load(int editionId) {
		return (Edition) get(editionId);
	}

	public List<Edition> getAllEditions() {
		List<Edition> editions = new ArrayList<Edition>();

		Iterator dbCompleteIterator = iterator();
		dbCompleteIterator.seekToFirst();
		// iterate through all elements
		while (dbCompleteIterator.isValid()) {
			// get the edition
			Edition edition = (Edition) toObject(dbCompleteIterator.getValue());
			editions.add(edition);
			// go to the next one
			dbCompleteIterator.next();
		}
		dbCompleteIterator.close();

		return editions;
	}
	
	/**
	 * Every entry is read before any is deleted, so no deletion runs during the scan.
	 */
	public void deleteAllEditions() {
		List<Edition> editions = new ArrayList<Edition>();

		Iterator dbCompleteIterator = iterator();
		dbCompleteIterator.seekToFirst();
		// iterate through all elements
		while (dbCompleteIterator.isValid()) {
			// get the edition
			Edition edition = (Edition) toObject(dbCompleteIterator.getValue());
			editions.add(edition);
			// go to the next one
			dbCompleteIterator.next();
		}
		dbCompleteIterator.close();
		
		// delete every edition except the default one
		for (Edition edition : editions) {
			if (!(edition.getEditionId().equals(GlobalApplicationVariables.DEFAULT_EDITION_ID))) {
				// This resolves to the byte[] overload, which takes the same serialized key that
				// save wrote.
				delete(toByteArray(edition.getEditionId()));
			}
		}
	}

}
