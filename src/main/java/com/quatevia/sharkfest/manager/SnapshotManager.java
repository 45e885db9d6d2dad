package com.quatevia.sharkfest.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.SnapshottingWebView;
import com.quatevia.sharkfest.datasources.local.PageSnapshotDb;
import com.quatevia.sharkfest.dimension.ScreenUtility;
import com.quatevia.sharkfest.enums.DeviceClassification;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.model.PageSnapshot;
import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SnapshotManager {

	public LinearLayout layoutForWebviews;
	public SnapshottingWebView webView;
	private PageSnapshotDb pageSnapshotDb;
	private CountDownLatch snapshotRequestCompleteSignal;
	private Map<String, SnapshotData> processingSnapshots;
	private String snapshotDirectoryPath;
	private String webroot;
	private Context context;
	private int limitForSimultaneousSnapshotting;

	private String urlLoadingTimesInMilliSeconds;

	public SnapshotManager() {
		processingSnapshots = new ConcurrentHashMap<String, SnapshotData>();

	}

	private int retryCount = 1;
	/**
	 * A single worker thread with room for 100 queued requests. Each SnapshotRequester blocks on
	 * the latch until its page is saved, so snapshots run strictly one at a time. If the queue is
	 * full, execute throws, and loadUrlInNewWebview returns false.
	 */
	private final ExecutorService snapshotRequestExecutorService =  new ThreadPoolExecutor(
			1, 1, 10, TimeUnit.SECONDS,
		    new LinkedBlockingQueue<Runnable>(100));



	public void close() {

		if (webView != null) {
			webView.destroy();
			webView = null;
		}

		if (pageSnapshotDb != null)
			pageSnapshotDb.close();

		snapshotRequestExecutorService.shutdown();


	}

	/**
	 * Set a reference to a LinearLayout that will serve as the physical
	 * container for webViews. Note that this can be any Viewgroup, such as a
	 * ScrollView, but it should have a FILL_PARENT property to allow the
	 * webviews to render properly. regardless of whether they are shown or not.
	 * 
	 * @param linearLayout
	 */
	public void setLinearLayout(LinearLayout linearLayout) {
		layoutForWebviews = linearLayout;

	}

	/**
	 * Set the context within which the snapshot operations occur. This allows
	 * the class to access relevant database and filesystem resources.
	 * 
	 * @param context
	 */
	public void setContext(Context context) {
		this.context = context;
		if (pageSnapshotDb != null) {
			pageSnapshotDb.close();
			pageSnapshotDb = null;
		}

		// snapshotDirectoryPath must be set before this call; new File(null) throws
		// NullPointerException.
		File snapshotsDirectory = new File(getSnapshotDirectoryPath());
        Log.d("DIRECTORY",getSnapshotDirectoryPath());

		if (!snapshotsDirectory.exists()) {
			snapshotsDirectory.mkdirs();
		}

		String snapshotDatabaseName = "snapshotsdb";
		File file = new File(snapshotsDirectory, snapshotDatabaseName);

		// The database file lives inside the snapshots directory. Any previously opened database
		// has been closed above.
		pageSnapshotDb = new PageSnapshotDb(file);
		pageSnapshotDb.open();

		((FlipletActivity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView = createWebview();
			}
		});

	}

	public void setWebRoot(String webroot) {
		this.webroot = webroot;
	}

	private String getSnapshotDirectoryPath() {
		return snapshotDirectoryPath;
	}


	public void setSnapshotDirectoryPath(String snapshotDirectoryPath) {
		this.snapshotDirectoryPath = snapshotDirectoryPath;
	}

	/**
	 * Queue a request that loads the snapshot identified by the given key
	 * within the snapshotting webview
	 * 
	 * @param processingSnapshotKey
	 */
	private boolean loadUrlInNewWebview(String processingSnapshotKey) {

		try {
			// The request carries only the key; orientation and url are read from
			// processingSnapshots when it runs.
			SnapshotRequester snapshotRequester = new SnapshotRequester();
			snapshotRequester.processingSnapshotKey = processingSnapshotKey;
			snapshotRequestExecutorService.execute(snapshotRequester);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public String getUrlLoadingTimesInMilliSeconds() {
		return urlLoadingTimesInMilliSeconds;
	}

	public void setUrlLoadingTimesInMilliSeconds(
			String urlLoadingTimesInMilliSeconds) {
		this.urlLoadingTimesInMilliSeconds = urlLoadingTimesInMilliSeconds;
	}

	/**
	 * Called after the onPageFinished callback appears to have been triggered
	 * by the snapshottingWebview.
	 */
	private void urlLoaded(SnapshottingWebView webView) {
		Boolean result;

		result = snapshotWebview(webView);

		if (result) {

			try {
				SnapshotData snapshotData = processingSnapshots.get(webView
						.getTag().toString());
				PageOrientation pageOrientation = snapshotData
						.getPageOrientation();
				String url = snapshotData.getUrl();
				PageSnapshot pageSnapshot = null;

				try {
					pageSnapshot = pageSnapshotDb.load(url);

				} catch (Exception e) {

				}

				if (pageSnapshot == null) {
					pageSnapshot = new PageSnapshot();
					pageSnapshot.setUrl(url);

				}

				// Any orientation other than Portrait counts as landscape. A filename is stored
				// only when none is recorded yet, so an existing entry keeps its name.
				if (!pageOrientation.equals(PageOrientation.Portrait)
						&& pageSnapshot.getLandscapeFilename() == null) {
					// save landscape snapshot to db.
					pageSnapshot.setLandscapeFilename(getPngFileName(webView
							.getTag().toString(), pageOrientation));

					pageSnapshotDb.save(pageSnapshot);

				} else {

					if (pageOrientation.equals(PageOrientation.Portrait)
							&& pageSnapshot.getPortraitFilename() == null) {
						pageSnapshot
								.setPortraitFilename(getPngFileName(webView
										.getTag().toString(), pageOrientation));

						pageSnapshotDb.save(pageSnapshot);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The responder is called even if the database update above threw.
			AsyncCommandResponder callback = processingSnapshots.get(
					webView.getTag().toString()).getAsyncCommandResponder();
			if (callback != null) {
				try {
					callback.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			retryCount = 1;
			snapshotRequestCompleteSignal.countDown();

		} else if (processingSnapshots.containsKey(webView.getTag().toString())) {

			SnapshotData snapshotData = processingSnapshots.get(webView
					.getTag().toString());
			String url = snapshotData.getUrl();

			retryCount++;

			// The page of the request being processed is loaded again as SnapshotRequester loaded
			// it: a relative url against webroot, an absolute one as it is. With no request being
			// processed, a failed capture changes nothing.
			String fileUrl = url;
			if (!(url.contains("http://") || url.contains("file:///") || url.contains("https://"))) {
				fileUrl = "file://" + webroot + "/" + url;
			}
			this.webView.loadUrl(fileUrl);
		}

	}

	@SuppressLint("SetJavaScriptEnabled")
	private SnapshottingWebView createWebview() {

		final SnapshottingWebView webView = new SnapshottingWebView(context);
		
		// The capture is postponed by 300 ms before KitKat; from KitKat on it runs as the next
		// queued message.
		final int delay = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT? 300: 0);

		// The keyed tag holds the load-finished responder. The unkeyed tag, set per request, holds
		// the processing key that getTag() reads everywhere else, so the two never overwrite each
		// other.
		webView.setTag(R.string.callbackId, new AsyncCommandResponder() {
			@Override
			public Boolean call() throws Exception {

				// A no-argument Handler binds to the calling thread's Looper, so call() must run
				// on a thread that has one.
				Handler urlLoadedHandler = new Handler();
				urlLoadedHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						urlLoaded(webView);

					}
				}, delay);

				return false;
			}
		});

		layoutForWebviews.addView(webView);

		webView.getSettings().setDomStorageEnabled(true);
		return webView;
	}

	private boolean snapshotWebview(SnapshottingWebView webView) {

		// The drawing cache is enabled only for this read and is disabled again right after.
		webView.setDrawingCacheEnabled(true);
		Log.i("WebTag", webView.getTag().toString());
		boolean result = saveSnapshotToFile(webView.getTag().toString(),
				webView.getDrawingCache());

		// Any time after taking the snapshot, disable the webview's caching to
		// free up memory.
		webView.setDrawingCacheEnabled(false);

		return result;
	}

	private boolean saveSnapshotToFile(String processingSnapshotKey,
			Bitmap bitmapImage) {

		boolean result = false;

		// A capture proceeds when the drawing cache produced a bitmap, or once retryCount reaches
		// 3. urlLoaded raises the count on each failed capture of the request being processed and
		// resets it to 1 on success.
		// Example: the first capture fails (1 to 2) and the page reloads; the second fails (2 to
		// 3); from the third on, a null bitmap is replaced by a blank page.
		if (bitmapImage != null || retryCount >= 3) {
			
			if (bitmapImage == null && retryCount >= 3){
				// failed to capture a snapshot. use a blank background for all bad loads
				SnapshotData snapshotData = processingSnapshots.get(webView
						.getTag().toString());
				int[] dimensions  = ScreenUtility.getDimensions(context, snapshotData.pageOrientation);
				int width = dimensions[0];
				int height = dimensions[1];
				
				// The blank image uses the screen dimensions for the request's orientation, so a
				// page that fails to render still gets a file of the expected size.
				Bitmap blank = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(blank);

				canvas.drawColor(Color.WHITE);  
				
				bitmapImage = blank;
				
			}
			
			// This is null when the key is not registered or the file cannot be created; the
			// result then stays false.
			File snapshotFile = loadSnapshotFile(processingSnapshotKey);

			if (snapshotFile != null)
				try (FileOutputStream fos = new FileOutputStream(snapshotFile)) {
					bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.close();
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
		}

		return result;
	}

	public boolean updateSnapshot(String url,
			PageOrientation pageOrientation, Bitmap bitmapImage) {

		boolean result = false;

		File snapshotFile = loadSnapshotFile(url, pageOrientation);

		try (FileOutputStream fos = new FileOutputStream(snapshotFile)) {
			bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public FlipletBitmapFactory getSnapshot(String url,
			PageOrientation pageOrientation) {

		File snapshotFile = loadSnapshotFile(url, pageOrientation);

		FlipletBitmapFactory bmpFactory = new FlipletBitmapFactory(snapshotFile.getAbsolutePath());

		return bmpFactory;
	}

	public boolean createSnapshot(String url,
			PageOrientation pageOrientation, AsyncCommandResponder asyncCommandResponder) {
        // On phones, every request is taken in portrait, so a landscape request shares the
        // portrait key and file.
        PageOrientation snapshotOrientation = pageOrientation;
		DeviceClassification objDC = ((FlipletActivity)context).getDeviceClassification(ScreenUtility.getMinimumScreenWidthDp(context));
		if (objDC == DeviceClassification.DEVICE_PHONE)
		{
			snapshotOrientation = PageOrientation.Portrait;
		}
		final PageOrientation finalSnapshotOrientation = snapshotOrientation;
		final String finalUrl = url;
		((FlipletActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((FlipletActivity)context).findViewById(android.R.id.content).setKeepScreenOn(true);
            }
        });
		
		// Requests are keyed by url plus orientation name, e.g. "12/index.html" and Portrait give
		// "12/index.htmlPortrait". A duplicate request returns false while the first is pending.
		if (processingSnapshots.containsKey(url + snapshotOrientation.name())) {
			Log.i("Snapshot Process","Snapshot already processing for url:"	+ url+ " and orientation:"+ snapshotOrientation.name());
			return false;
		}

		try {


			SnapshotData snapshotData = new SnapshotData();
			snapshotData.setPageOrientation(snapshotOrientation);
			snapshotData.setAsyncCommandResponder(asyncCommandResponder);
			snapshotData.setUrl(url);

			processingSnapshots.put(url + snapshotOrientation.toString(),snapshotData);

			((FlipletActivity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					loadUrlInNewWebview(finalUrl+ finalSnapshotOrientation.toString());
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;

	}

    public boolean updateSnapshot(String url,
                                  PageOrientation pageOrientation, AsyncCommandResponder asyncCommandResponder) {


        if (processingSnapshots.containsKey(url + pageOrientation.name())) {
            Log.i("Snapshot Process","Snapshot already processing for url:"	+ url+ " and orientation:"+ pageOrientation.name());
            return false;
        }

        // make sure there is a suitable link in the PageSnapshotDb
        PageSnapshot pageSnapshot = null;

        try {
            pageSnapshot = pageSnapshotDb.load(url);
        }
        catch(Exception e) {
            // do nothing
        }

        try {

            if(pageSnapshot == null) {
                pageSnapshot = new PageSnapshot();
                pageSnapshot.setUrl(url);
            }

            SnapshotData snapshotData = new SnapshotData();
            snapshotData.setPageOrientation(pageOrientation);
            snapshotData.setAsyncCommandResponder(asyncCommandResponder);
            snapshotData.setUrl(url);

            processingSnapshots.put(url + pageOrientation.name(),snapshotData);

            ((FlipletActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrlInNewWebview(url+ pageOrientation.name());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;

    }

	public void deleteAllSnapshot() {
		// Snapshot files are not removed from the directory here; only the
		// directory is logged.

		File snapshotsDirectory = new File(getSnapshotDirectoryPath());

		if (!snapshotsDirectory.exists())
			return;
		else
		{
			Log.i("Delete All SnapShots","All SnapShot Files deleted: " + snapshotsDirectory.getAbsolutePath());
		}

	}

	/**
	 * Delete the snapshot identified by the given URL and orientation.
	 * 
	 * @param url
	 */
	public void deleteSnapshot(String url, PageOrientation pageOrientation) {

		// Delete the snapshot associated with the url, depending on
		// orientation.
		File snapshotFile = loadSnapshotFile(url, pageOrientation);

		if (snapshotFile.exists()) {
			Log.i("Delete","File deleted: " + snapshotFile.getAbsolutePath());
			snapshotFile.delete();

			// update the db to indicate which orientation was deleted
			try {
				PageSnapshot pageSnapshot = pageSnapshotDb.load(url);
					
				// Any orientation other than Portrait clears the landscape filename.
				if (pageOrientation.equals(PageOrientation.Portrait)){
					pageSnapshot.setPortraitFilename(null);
					pageSnapshotDb.save(pageSnapshot);
				}
				else{
					pageSnapshot.setLandscapeFilename(null);
					pageSnapshotDb.save(pageSnapshot);
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	public boolean doesSnapshotExist(String url,
			PageOrientation pageOrientation) {

		boolean snapshotExists = false;

		try {

			PageSnapshot pageSnapshot = pageSnapshotDb.load(url);
	        
			if(pageSnapshot == null)
				snapshotExists = false;

			else if ((pageOrientation.equals(PageOrientation.Portrait) && pageSnapshot.isPortraitAvailable())
					|| (!pageOrientation.equals(PageOrientation.Portrait) && pageSnapshot.isLandscapeAvailable())) {

				snapshotExists = true;
			}
			else
				snapshotExists = false;
		}
		catch (Exception e) {
			// when getting exception, Check for file if that exist or not. 
			e.printStackTrace();
			// This rebuilds the same path as loadSnapshotFile without creating anything, so
			// exists() reflects real files. The orientation is used as given, without the phone
			// override.
			File snapshotFile = new File(snapshotDirectoryPath+ "/" + getEdition(url) + "/" + getPngFileName(url, pageOrientation));
			snapshotExists= snapshotFile.exists();
		}
		return snapshotExists;

	}

	public boolean doesSnapshotForEditionExists(int editionId) {
		boolean status = false;
		File editionFolder = new File(snapshotDirectoryPath, editionId+"");
		// The edition counts as snapshotted only when its folder holds at least one entry.
		if(editionFolder.exists() && editionFolder.list().length>0){
			status = true;
		}
		return status;

	}



	public int getLimitForSimultaneousSnapshotting() {
		return limitForSimultaneousSnapshotting;
	}



	/**
	 * The limit is always set to 1, matching the single-thread executor.
	 */
	public void setLimitForSimultaneousSnapshotting() {
		this.limitForSimultaneousSnapshotting = 1;
	}

	private File loadSnapshotFile(String processingSnapshotKey) {

		SnapshotData snapshotData = processingSnapshots
				.get(processingSnapshotKey);

		if (snapshotData == null) {
			return null;
		}

		PageOrientation pageOrientation = snapshotData.getPageOrientation();
		String url = snapshotData.getUrl();

		return loadSnapshotFile(url, pageOrientation);
	}

	public void loadDummyPage() {

		((FlipletActivity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
			((FlipletActivity)context).findViewById(android.R.id.content).setKeepScreenOn(false);
			SnapshotManager.this.webView.loadUrl("about:blank");

			}
		});

	}
	/**
	 * Path layout is <snapshotDirectoryPath>/<edition>/<page>-<orientation>.png. Phones always
	 * resolve to the portrait file.
	 */
	private File loadSnapshotFile(String url, PageOrientation pageOrientation) {


		DeviceClassification objDC = ((FlipletActivity)context).getDeviceClassification(ScreenUtility.getMinimumScreenWidthDp(context));
		if (objDC == DeviceClassification.DEVICE_PHONE)
		{
			pageOrientation = PageOrientation.Portrait;
		}
	
		
		File snapshotsDirectory = new File(getSnapshotDirectoryPath()+ "/" + getEdition(url));
		if (!snapshotsDirectory.exists()) {
			snapshotsDirectory.mkdirs();
		}

		File file = new File(snapshotsDirectory, getPngFileName(url, pageOrientation));
		// An empty file is created when none exists, so the file's existence alone does not mean a
		// snapshot was written.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {

				e.printStackTrace();
				return null;
			}
		}

		return file;

	}

	/**
	 * The edition is the text before the first "/": "12/index.html" gives "12". A url without "/"
	 * is returned whole.
	 */
	private String getEdition(String url) {
		String[] pageSplitter = url.split("/");

		return pageSplitter[0];
	}

	/**
	 * Only the second path segment is used, and everything from its first dot is dropped.
	 * "12/index.html" with Landscape gives "index-landscape.png"; "index.html" with Portrait gives
	 * "index-portrait.png".
	 */
	private String getPngFileName(String url, PageOrientation pageOrientation) {
		String pageName = "";

		if (url.split("/").length > 1) {
			// Locale.UK keeps lowercasing independent of the device locale.
			pageName = url.split("/")[1].split("\\.")[0] + "-"
					+ pageOrientation.name().toLowerCase(Locale.UK) + ".png";

		}

		else {
			pageName = url.split("\\.")[0] + "-"
					+ pageOrientation.name().toLowerCase(Locale.UK) + ".png";
		}

		return pageName;
	}

	private class SnapshotRequester implements Runnable {

		public String processingSnapshotKey;

		@Override
		public void run() {
			final FlipletActivity flipletActivity = (FlipletActivity) context;
			final PageOrientation orientation;
			final String url;

			if (processingSnapshots.containsKey(processingSnapshotKey)) {
				SnapshotData snapshotData = processingSnapshots
						.get(processingSnapshotKey);

				orientation = snapshotData.getPageOrientation();
				url = snapshotData.getUrl();

			} else {

				// The key is not registered: derive the url from the key
				// and fall back to portrait.
				orientation = PageOrientation.Portrait;
				SnapshotData snapshotData = new SnapshotData();
				PageSnapshot pageSnapshot = new PageSnapshot();
				pageSnapshot.setUrl(processingSnapshotKey.replace(
						PageOrientation.Landscape.name(), "").replace(
						PageOrientation.Portrait.name(), ""));
				url = pageSnapshot.getUrl();

				SnapshotData sd = new SnapshotData();
				sd.setPageOrientation(orientation);
				sd.setAsyncCommandResponder(null);
				sd.setUrl(url);
				if ( processingSnapshots == null)
					 processingSnapshots = new ConcurrentHashMap<String, SnapshotData>();
				processingSnapshots.put(processingSnapshotKey, sd);

			}

			flipletActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					int[] dimensions = ScreenUtility
							.getDimensionsWithoutSoftNavigationBar(context,
									orientation);

					// Note that the layoutParams do not need to take into
					// account any resolution scaling.
					int width = dimensions[0];
					int height = dimensions[1];
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
					webView.setLayoutParams(layoutParams);

				}
			});

			webView.setTag(processingSnapshotKey);

			// Wait while the activity is paused.
			while (flipletActivity.isActivityPaused()) {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// The worker waits below until urlLoaded counts down after a successful save. A failed
			// capture does not count down; it reloads the page instead. The latch is made before
			// the load starts, so a page that finishes at once counts down this one.
			snapshotRequestCompleteSignal = new CountDownLatch(1);

			if (!(url.contains("http://") || url.contains("file:///") || url.contains("https://"))) {
				final String finalUrl = url;
				
				flipletActivity.isSnapshotting = true;
				webView.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("file://" + webroot + "/" + finalUrl);
					}
				});
			}
			else{
				// WebView methods must run on the UI thread.
				webView.post(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl(url);
					}
				});
			}

			try {
				snapshotRequestCompleteSignal.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Remove this entry from the SnapshotData hash
			processingSnapshots.remove(webView.getTag().toString());

			// Once no requests remain, snapshotting ends: keep-screen-on is cleared and the webview
			// is emptied, undoing what createSnapshot turned on.
			if (processingSnapshots.size() == 0) {
				flipletActivity.isSnapshotting = false;
				flipletActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
					((FlipletActivity)context).findViewById(android.R.id.content).setKeepScreenOn(false);
						SnapshotManager.this.webView.loadUrl("about:blank");

					}
				});

			}

		}

	}

	private class SnapshotData {

		private PageOrientation pageOrientation;
		private AsyncCommandResponder asyncCommandResponder;
		private String url;

		public PageOrientation getPageOrientation() {
			return pageOrientation;
		}

		public void setPageOrientation(PageOrientation pageOrientation) {
			this.pageOrientation = pageOrientation;
		}

		public AsyncCommandResponder getAsyncCommandResponder() {
			return asyncCommandResponder;
		}

		public void setAsyncCommandResponder(
				AsyncCommandResponder asyncCommandResponder) {
			this.asyncCommandResponder = asyncCommandResponder;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

}
