/*
 * Saves and loads arbitrary objects by key, relying only on the inherited serializing put and get.
 */
package com.quatevia.sharkfest.datasources.local;

import java.io.File;

public class ApplicationDataDb extends FlipletDb {

	public ApplicationDataDb(File path) {
		super(path);
	}
	
	public void save(Object key, Object object) {
		put(key, object);
	}

	public Object load(Object key) {
		return get(key);
	}

}
