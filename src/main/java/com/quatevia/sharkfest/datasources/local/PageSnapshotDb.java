/*
 * Stores PageSnapshot objects keyed by their URL, so loading by the same URL returns the last
 * snapshot saved.
 */
package com.quatevia.sharkfest.datasources.local;

import com.quatevia.sharkfest.model.PageSnapshot;

import java.io.File;

public class PageSnapshotDb extends FlipletDb {
	public PageSnapshotDb(File path) {
		super(path);
	}

	public void save(PageSnapshot pageSnapshot) {
		put(pageSnapshot.getUrl(), pageSnapshot);
	}

	public PageSnapshot load(String url) {
		return (PageSnapshot) get(url);
	}
}
