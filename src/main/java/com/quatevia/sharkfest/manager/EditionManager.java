/*
 * Keeps the editions the app knows about in one local store, unpacks their archives into folders
 * under a web root, and keeps application data in a second key-value store. The stores are opened
 * under the web root and the work runs on a fixed thread pool. setWebRoot has to be set before
 * setContext opens the stores and builds the pool, and close releases all of them. Install and
 * delete jobs run on the pool as the two inner Runnables, and they report back through responder
 * callbacks. An edition counts as installed when a folder named after its id exists under the web
 * root, and page URLs come from the files in that folder.
 */
package com.quatevia.sharkfest.manager;

import android.content.Context;

import com.litl.leveldb.Iterator;
import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.datasources.local.ApplicationDataDb;
import com.quatevia.sharkfest.datasources.local.EditionDb;
import com.quatevia.sharkfest.model.Edition;
import com.quatevia.sharkfest.util.SHA1;
import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class EditionManager {
	
	/**
	 * Install and delete jobs run on this pool. It stays null until setContext runs, so those
	 * calls need setContext first.
	 */
	private ExecutorService threadPool = null;
	
	private EditionDb editionDb;
	
	private ApplicationDataDb appDataDb;
	
	/**
	 * Directory that holds both database files and one folder for each installed edition, named by
	 * its numeric id.
	 */
	private String webRoot;
	
	public EditionManager() {}
	
	public void setContext(Context ctx) {
		// setWebRoot must be called first; webRoot is used below. Each call makes a new thread
		// pool, once the previous one is shut down, and reopens both databases under webRoot.
		if (threadPool != null) {
			threadPool.shutdown();
		}
		// The pool size comes from an integer resource, so the number of jobs that can run at once
		// is set there.
		this.threadPool = Executors.newFixedThreadPool(ctx.getResources().getInteger(R.integer.EditionThreadPoolSize));
		
		if (editionDb != null) {
			editionDb.close();
			editionDb = null;
		}
		
		if (appDataDb != null) {
			appDataDb.close();
			appDataDb = null;
		}
		
		// The directory is created first so both database files can be made in a fresh root.
		File webRootDirectory = new File(webRoot);
		if (!webRootDirectory.exists()) {
			webRootDirectory.mkdirs();
		}
		
		// initialize the editiondb
		File file = new File(webRootDirectory, ctx.getString(R.string.editionDb));
		editionDb = new EditionDb(file);
		editionDb.open();
		
		// initialize the appdatadb
		File  appDataDbfile = new File(webRootDirectory, ctx.getString(R.string.appdataDb));
		appDataDb = new ApplicationDataDb(appDataDbfile);
		appDataDb.open();
	}

	public void setWebRoot(String root) {
		this.webRoot = root;
	}
	
	/**
	 * shutdown lets jobs already queued run on but refuses new ones. The fields are not cleared
	 * here.
	 */
	public void close() {
		
		if (threadPool != null) {
			threadPool.shutdown();
		}
		
		if (editionDb != null) {
			editionDb.close();
		}
		
		if (appDataDb != null) {
			appDataDb.close();
		}
	}
	
	// Retrieves information about a single edition
	public Edition getEditionInformation(int id) {
		return this.editionDb.load(id);
	}
	
	public List<Edition> getAllEditions() {
		return this.editionDb.getAllEditions();
	}
	
	public void deleteAllEditions() {
		this.editionDb.deleteAllEditions();
	}
	
	/**
	 * A stored record with no folder on disk is left out, so this is the subset of getAllEditions
	 * that isInstalled accepts.
	 */
	public List<Edition> getLocalEditions() {
		List<Edition> editions = new ArrayList<Edition>();
		List<Edition> locallySavedEditions = this.editionDb.getAllEditions();
		for (Edition edition : locallySavedEditions) {
			if (isInstalled(edition.getEditionId())) {
				editions.add(edition);
			}
		}
		
		return editions;
	}
	
	public void saveEdition(Edition edition) {
		this.editionDb.save(edition);
	}
	
	// Store the given editions in the local database; when update is set all
	// stored editions are replaced, otherwise already known editions are skipped
	public List<Edition> updateEditionInformation(Edition[] editions, boolean update) {
		// With update set, the table is wiped first, so every given edition is saved and returned.
		// Without it, only ids not yet stored are saved. For example, stored {1,2} and input {2,3}
		// saves and returns only 3.
		if (update) {
			this.editionDb.deleteAllEditions();
		}
		
		List<Edition> updatedEditions = new ArrayList<Edition>();
		for (Edition ed : editions) {
			boolean save = true;
			if (!update) {
				Edition localEdition = this.getEditionInformation(ed.getEditionId());
				if (localEdition != null) {
					save = false;
				}
			}
		
			if (save) {
				this.editionDb.save(ed);
				updatedEditions.add(ed);
			}
		}
		
		return updatedEditions;
	}
	
	// install the specified edition
	public boolean install(int id, String zipPath, AsyncCommandResponder successCallback, AsyncCommandResponder errorCallback) {
		boolean status = false;
		final Edition ed = getEditionInformation(id);
		if (ed != null) {
			status = true;

			// create the runnable that extracts the edition archive
			InstallEdition installer = new InstallEdition();
			installer.source = zipPath;
			// The destination is webRoot/id, the same folder that isInstalled, delete and
			// getPageURLS look at.
			File webRootDirectory = new File(webRoot, "" + id);
			installer.destination = webRootDirectory.getAbsolutePath();
			installer.successCallback = successCallback;
			installer.errorCallback = errorCallback;
			
			// add to thread pool
			threadPool.execute(installer);
		}
		
		return status;
	}
	
	/**
	 * Queues the removal only if the folder exists. Otherwise it returns false and no callback is
	 * ever called.
	 */
	public boolean delete(int id, AsyncCommandResponder successCallback) {
		boolean status = false;
		if (isInstalled(id)) {
			status = true;
			DeleteEdition deleter = new DeleteEdition();
			deleter.editionPath = new File(webRoot, "" + id);
			deleter.successCallback = successCallback;
			threadPool.execute(deleter);
		}
		
		return status;
	}
	
	/**
	 * Only the folder's existence is checked, not what it contains.
	 */
	public boolean isInstalled(int id) {
		boolean status = false;
		
		File editionDirectory = new File(webRoot, "" + id);
		if (editionDirectory.exists()) {
			status = true;
		}

		return status;
	}
	
	public ArrayList<String> getPageURLS(int id) {
		ArrayList<String> list = new ArrayList<String>();
		
		if (isInstalled(id)) {
			// load list of files in directory
			File editionDirectory = new File(webRoot, "" + id);
			for (File fileEntry : editionDirectory.listFiles()) {
				if (!fileEntry.isDirectory()) {
					// Keeps the last two parts of the absolute path, the edition folder and the
					// file name. For example, /root/7/index.html gives 7/index.html, a path
					// relative to webRoot. Only files directly inside the folder are listed.
					String[] urlParts = fileEntry.getAbsolutePath().split("/");
					list.add(urlParts[urlParts.length - 2] + "/" + urlParts[urlParts.length - 1]);
				}
			}
		}
		
		// The sort is lexical and getDefaultPageURL takes the first entry, so 7/10.html comes
		// before 7/2.html.
		Collections.sort(list);
		
		return list;
	}
	
	/**
	 * Recursive. The result only tells whether the top directory itself was removed, which fails
	 * when any child is left behind or when the directory is missing.
	 */
	private boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						deleteDirectory(file);
					} else {
						file.delete();
					}
				}
			}
		}
		
		return (directory.delete());
	}
	
	/**
	 * Returns null when the edition is not installed or its folder holds no plain files.
	 */
	public String getDefaultPageURL(int editionId) {
		String defaultPageUrl = null;
		
		ArrayList<String> url = getPageURLS(editionId);
		if (url != null && url.size() > 0) {
			defaultPageUrl = url.get(0);
		}
		
		return defaultPageUrl;
	}
	
	public void saveApplicationData(Object key, Object value) {
		appDataDb.put(key, value);
	}
	
	/**
	 * Stored keys are serialized String arrays. The token is hashed with SHA1 to match their first
	 * element, and every matching key is returned. If hashing throws, the unhashed token is
	 * compared instead.
	 */
	public ArrayList<String[]> getKeysByAuthToken(String authToken) throws IOException {
		
		// get our key for the db
		try {
			authToken = SHA1.SHA1(authToken);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		ArrayList<String[]> keys = new ArrayList<String[]>();
		
		Iterator it = appDataDb.iterator();
		it.seekToFirst();
		String[] key = null;
		while (it.isValid()) {
			ObjectInputStream ois = null;
			try {
				// Each raw key is deserialized with Java serialization and cast to a String array.
				ois = new ObjectInputStream(new ByteArrayInputStream(it.getKey()));
				key = (String[]) ois.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (ois != null) {
					ois.close();
				}
			}
			
			if (key[0].equals(authToken)) {
				keys.add(key);
			}
			
			it.next();
		}
		it.close();
		
		return keys;
	}
	
	/**
	 * Type "global", in any case, selects one-element keys and filters them by that element. Any
	 * other type selects keys whose second element equals the lower-cased type and filters them by
	 * the third element. An empty keys array means no filter. For example, type "User" with keys
	 * {"theme"} returns ["abc","user","theme"].
	 */
	public ArrayList<String[]> getAllKeys(String type, String keys[]) throws IOException {
		ArrayList<String[]> returnKeys = new ArrayList<String[]>();
		
		Iterator it = appDataDb.iterator();
		it.seekToFirst();
		String[] key = null;
		while (it.isValid()) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new ByteArrayInputStream(it.getKey()));
				key = (String[])ois.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (ois != null) {
					ois.close();
				}
			}
			
			// global keys consist of a single element and are filtered by that element
			if (type.toLowerCase().equals("global") && key.length == 1) {
				if (keys.length == 0 || Arrays.asList(keys).contains(key[0])) {
					returnKeys.add(key);
				}
			} else if (key.length > 1 && type.toLowerCase().equals(key[1])) {
				if (keys.length == 0 || Arrays.asList(keys).contains(key[2])) {
					returnKeys.add(key);
				}
			}
			
			it.next();
		}
		it.close();
		
		return returnKeys;
	}
	
	public Object getApplicationData(Object key) {
		return appDataDb.get(key);
	}
	
	public void deleteApplicationData(Object key) {
		appDataDb.delete(key);
	}
	
	/**
	 * Extracts the archive at source into destination on a pool thread. It checks every entry
	 * before anything is written.
	 */
	private class InstallEdition implements Runnable {
		public String source;
		
		public String destination;
		
		public AsyncCommandResponder successCallback;
		
		public AsyncCommandResponder errorCallback;

		@Override
		public void run() {
			// extract zip file
			try {
				// Any exception, including a rejected entry or a throwing success callback,
				// removes the destination folder so isInstalled turns false. The error callback is
				// then called if one was given.
				ZipFile zipFile = new ZipFile(source);
				List<?> headers = zipFile.getFileHeaders();
				if (headers != null) {
					// Made canonical so it can be compared with the canonical paths that
					// isInsideDirectory builds for each entry.
					File destinationDirectory = new File(destination).getCanonicalFile();
					for (Object header : headers) {
						String entryName = ((FileHeader) header).getFileName();
						// An entry such as ../x.html resolves outside the destination. It aborts
						// the whole install before extraction starts.
						if (!isInsideDirectory(destinationDirectory, entryName)) {
							throw new IOException("Archive entry outside destination: " + entryName);
						}
					}
				}
				zipFile.extractAll(destination);
				
				// update callback
				this.successCallback.call();
			} catch (Exception e) {
				// cleanup files
				deleteDirectory(new File(destination));
				
				try {
					if (this.errorCallback != null) {
						this.errorCallback.call();
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				
				e.printStackTrace();
			}
		}

		/**
		 * A separator is appended before the prefix test, so a base of /root/7 does not accept
		 * /root/70/a.html. An entry that resolves to the directory itself is allowed.
		 */
		private boolean isInsideDirectory(File directory, String entryName) throws IOException {
			String base = directory.getPath();
			String target = new File(directory, entryName).getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}

		private void injectDebugCode() {
			
			String contentForDebugging = " <head> "+
						     "<script type=\"text/javascript\" src=\"content://jsHybugger.org/jshybugger.js\"></script>"+
						     "\t\t\t\t\t\t     <base href=\"content://jsHybugger.org/file://";
			
			File folder = new File(destination);
			File[]  listOfFiles = folder.listFiles();
			for(File obj:listOfFiles){
				boolean isHTMLFile = obj.getName().endsWith(".html");
				try{
					if(isHTMLFile){
						StringBuilder contents = new StringBuilder(1024);
						FileReader frdReader =  new FileReader(obj.getPath());
						BufferedReader brdReader = new BufferedReader(frdReader);
	
					    String tempLine;
					    while( (tempLine = brdReader.readLine()) != null){
					      contents.append(tempLine);
					    }
	
					    contents.replace(contents.indexOf("<head>"), contents.indexOf("<head>") + 6,contentForDebugging +  obj.getPath() + "\">");
					    File file =new File(obj.getPath());
					    FileOutputStream fileOutputStream=new FileOutputStream(file);
					    OutputStreamWriter outputStreamWriter=new OutputStreamWriter(fileOutputStream);
					    outputStreamWriter.write(contents.toString());
					    outputStreamWriter.close();
					    outputStreamWriter.flush();
					}
				  }catch(Exception e){
				  }
				}

		}
	}
	
	/**
	 * Removes an edition folder on a pool thread. It then calls the success callback whatever
	 * deleteDirectory returned.
	 */
	private class DeleteEdition implements Runnable {
		public File editionPath;
		public AsyncCommandResponder successCallback;

		@Override
		public void run() {
			deleteDirectory(editionPath);
			try {
				this.successCallback.call();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
}
