/*
 * Starts file downloads through FlipletHTTPClient and tracks each one's state in an in-memory list
 * of DownloadInfo entries keyed by an integer id. download adds a PENDING entry, opens the target
 * file and hands three callbacks to the client. Those callbacks update the entry's progress, size
 * and status, and the completion and error ones then call the caller's responder. Callers read
 * state back through getDownloadInfo, isPendingDownload or the JSON list. setContext,
 * setDownloadDirectory and setFileExtension must be called first, because the client and the file
 * path use them.
 */
package com.quatevia.sharkfest.manager;

import android.content.Context;
import android.util.Log;

import com.quatevia.sharkfest.http.FlipletHTTPClient;
import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager
{
	/**
	 * Created in the instance initializer below. download replaces any entry with the same id, so
	 * the list holds at most one entry per id.
	 */
	private final ArrayList<DownloadInfo> downloadList;

	private Context context;
	private String downloadDirectory;
	private String fileExtension;
    
    /**
     * An entry starts as PENDING, becomes DOWNLOADING on each progress report, then ends as
     * COMPLETE or, on error, FILE_NOT_FOUND (HTTP 404) or INCOMPLETE.
     */
    public enum DownloadStatus
    {
    	DOWNLOADING,
    	COMPLETE,
    	PENDING,
    	INCOMPLETE,
    	FILE_NOT_FOUND
    }

	/**
	 * A COMPLETE entry for handleId calls back at once, with no request. Any other state,
	 * including an existing PENDING or INCOMPLETE entry, replaces that entry with a new one, so a
	 * lookup by id finds the entry of the latest request.
	 */
	public void download(final int handleId, String url, final AsyncCommandResponder callbackResponder)
	{
		// Check if resource already downloaded.
		DownloadInfo downloadInfo = getDownloadInfo(handleId);
		if (downloadInfo != null && downloadInfo.getDownloadStatus().equals(DownloadStatus.COMPLETE))
		{
			// An exception from the caller's responder is printed here and not passed on to the
			// caller of download.
			try
			{
				callbackResponder.call();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			DownloadInfo newDownloadInfo = null;
			
			newDownloadInfo = new DownloadInfo();
	
			// JSON data
			newDownloadInfo.setEditionId(handleId);
			newDownloadInfo.setDownloadSize(0);
	
			// Removing before adding keeps a single entry for this id, so the callbacks' lookup by
			// id finds this new entry.
			removeDownloadInfo(handleId);
			getDownloadsInformation().add(newDownloadInfo);
	
			// The object was already added to the list, so these settings are visible to anyone
			// who looks it up.
			newDownloadInfo.setDownloadProgress(0);
			newDownloadInfo.setDownloadStatus(DownloadStatus.PENDING);

			// Each download gets its own client, and the callbacks read progress and content
			// length from that instance.
			final FlipletHTTPClient httpClient = new FlipletHTTPClient();
			httpClient.setContext(context);
	
			AsyncCommandResponder progressReportCallback = new AsyncCommandResponder() {
				// Looked up by id on the first call, so it binds to whichever entry holds that id
				// at that moment, and is reused on later calls.
				DownloadInfo downloadInfo = null;
	
				@Override
				public Object call() throws Exception
				{
					if (downloadInfo == null) {
						downloadInfo = getDownloadInfo(handleId);;
					}

					// Example: 512 bytes received of a 2048-byte body stores progress 512 and size
					// 2048.
					downloadInfo.setDownloadProgress(httpClient.getProgressLength());
					downloadInfo.setDownloadSize(httpClient.getContentLength());
					downloadInfo.setDownloadStatus(DownloadStatus.DOWNLOADING);

					return true;
				}
			};
	
			final AsyncCommandResponder completedCallbackResponder = callbackResponder;
			AsyncCommandResponder requestCompletedCallback = new AsyncCommandResponder() {
				DownloadInfo downloadInfo = null;
	
				@Override
				public Object call() throws Exception
				{
					if (downloadInfo == null) {
						downloadInfo = getDownloadInfo(handleId);;
					}
					// Marked COMPLETE before the caller's responder runs, so the responder sees
					// the final status. A later download for this id then skips the request.
					downloadInfo.setDownloadStatus(DownloadStatus.COMPLETE);
	
					Log.i("Response Byte Length", httpClient.getProgressLength() + " - " 
												+ httpClient.getContentLength() + ", " 
												+ downloadInfo.downloadStatus);
	            	
	            	// Exceptions from the caller's responder propagate out of call to the client.
	            	completedCallbackResponder.call();
	
					return true;
				}
			};
	
			// The error path calls the same responder as the success path, so the responder must
			// read the entry's status to tell the two apart.
			final AsyncCommandResponder errorCallbackResponder = callbackResponder;
			AsyncCommandResponder requestErrorCallback = new AsyncCommandResponder() {
				DownloadInfo downloadInfo = null;
	
				@Override
				public Object call() throws Exception
				{
					if (downloadInfo == null) {
						downloadInfo = getDownloadInfo(handleId);;
					}

					// A 404 gives FILE_NOT_FOUND. Any other error, fewer bytes than the content
					// length or none at all, gives INCOMPLETE.
					if(httpClient.getResponseCode() == 404) {
						downloadInfo.setDownloadStatus(DownloadStatus.FILE_NOT_FOUND);
					} else {
						// when the download failed before all of the file's bytes arrived, its
						// status is incomplete.
						downloadInfo.setDownloadStatus(DownloadStatus.INCOMPLETE);
					}
					Log.i("Response Byte Length", httpClient.getProgressLength() + " - " 
												+ httpClient.getContentLength() + ", " 
												+ downloadInfo.downloadStatus);
	
					errorCallbackResponder.call();
					
					return true;
				}
			};
	
			OutputStream outputStream = null;
			try
			{
				// The target is directory + "/" + handleId + extension, for example "dir/42.pdf".
				// If it cannot be opened, the stack trace is printed and execute receives a null
				// stream, which it reports through the error callback.
				outputStream = new FileOutputStream(downloadDirectory + "/" + handleId + fileExtension);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
	
			// The entry stays PENDING until the client's first progress report.
			httpClient.execute(url, progressReportCallback, requestCompletedCallback, requestErrorCallback, outputStream, null);
		}
	}

	{
		downloadList = new ArrayList<DownloadInfo>();
	}

	public void setContext(Context context) {
		this.context = context;
		
	}

	private ArrayList<DownloadInfo> getDownloadsInformation()
	{
		return downloadList;
	}
	
	public void clearDownloadsInformation()
	{
		downloadList.clear();
	}

	/**
	 * Only PENDING counts. An entry already DOWNLOADING does not, and an empty list gives false.
	 */
	public boolean isPendingDownload()
	{
		boolean isPendingDownloads = false;
    	List<DownloadInfo> downloadInfos = getDownloadsInformation();
    	for(DownloadInfo downloadInfo : downloadInfos)
    	{
    		if(downloadInfo.downloadStatus.equals(DownloadStatus.PENDING))
    		{
    			isPendingDownloads = true;
    			break;
    		}
    	}
		return isPendingDownloads;
	}

	/**
	 * Linear search that returns the first entry with this id, or null. The ids stored are the
	 * handleId values passed to download.
	 */
	public DownloadInfo getDownloadInfo(final int editionId) 
	{
		DownloadInfo returnDownloadInfo = null; 
		List<DownloadInfo> downloadInfos = getDownloadsInformation();
		for (DownloadInfo downloadInfo : downloadInfos)
		{
			if (downloadInfo.getEditionId() == editionId)
			{
				returnDownloadInfo = downloadInfo;
				break;
			}
		}
		return returnDownloadInfo;
	}
	
	public boolean removeDownloadInfo(final int editionId) 
	{
		boolean returnBooleanValue = false; 
		List<DownloadInfo> downloadInfos = getDownloadsInformation();
		for (DownloadInfo downloadInfo : downloadInfos)
		{
			if (downloadInfo.getEditionId() == editionId)
			{
				// The break right after remove matters, because continuing a for-each over a list
				// just changed by remove can throw ConcurrentModificationException.
				downloadList.remove(downloadInfo);
				returnBooleanValue = true;
				break;
			}
		}
		return returnBooleanValue;
	}
	
	/**
	 * Returns one JSON string per entry, in list order, typed as Object.
	 */
	public List<Object> getDownloadListStringArray() 
	{
    	List<DownloadInfo> downloadInfos = getDownloadsInformation();
		List<Object> downloadInfoJSONStringList = new ArrayList<Object>();
    	for(DownloadInfo downloadInfo : downloadInfos)
    	{
    		downloadInfoJSONStringList.add(downloadInfo.getJSONString());
    	}
		return downloadInfoJSONStringList;
	}
	
    public class DownloadInfo
    {
                
            private int downloadProgress;
            private int downloadSize;
            private DownloadStatus downloadStatus;
            private int editionId;
    
            public int getEditionId()
            {
                    return editionId;
            }
            public void setEditionId(int editionId)
            {
                    this.editionId = editionId;
            }
            
            public DownloadStatus getDownloadStatus()
            {
                    return downloadStatus;
            }
            public void setDownloadStatus(DownloadStatus downloadStatus)
            {
                    this.downloadStatus = downloadStatus;
            }
            public int getDownloadProgress()
            {
                    return downloadProgress;
            }
            public void setDownloadProgress(int downloadProgress)
            {
                    this.downloadProgress = downloadProgress;
            }
            public int getDownloadSize()
            {
                    return downloadSize;
            }
            public void setDownloadSize(int downloadSize)
            {
                    this.downloadSize = downloadSize;
            }
    
            /**
             * Built by concatenation, for example {"edition_id":42,
             * "download_status":"COMPLETE","download_progress":2048, "download_size":2048}.
             * Entries made by download always have a status set.
             */
            public String getJSONString()
            {
                    String jsonString = "{" + "\"edition_id\":" + editionId + ", " + 
                                    "\"download_status\":\""  + downloadStatus.toString() + "\"," +
                                    "\"download_progress\":" + downloadProgress + ", " +
                                    "\"download_size\":" + downloadSize + "" +
                                    "}";
                    return jsonString;
            }
    }

	/**
	 * Appended directly after the id in the file name, so any separating dot must be part of the
	 * value.
	 */
	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
	
	public String getFileExtension() {
		return fileExtension;
	}
	
	/**
	 * The path is built as this value plus "/" plus the file name, so the value needs no trailing
	 * slash.
	 */
	public void setDownloadDirectory(String downloadDirectory) {
		this.downloadDirectory = downloadDirectory;
	}
	
	public String getDownloadDirectory() {
		return downloadDirectory;
	}

}
