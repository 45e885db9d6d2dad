/*
 * Turns Cordova JavaScript calls into native command objects that run in the background. The
 * execute method matches the action string against a fixed chain of names. Most branches build a
 * WIPCommand subclass, give it the callback context and the current activity, and copy positional
 * JSON arguments into its setters. They then pass it to enqueueWIPCommand, which raises the
 * activity's processing flag and submits the command to the activity's thread pool, so replies
 * reach JavaScript later through the callback the command holds. A few actions are handled inline
 * without a command, and argument parse errors are printed and swallowed, so most commands are
 * still enqueued with only the fields that parsed.
 */
package org.apache.cordova.wip;

import android.util.Log;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.FlipletWebView;
import com.quatevia.sharkfest.SnapshottingWebView;
import com.quatevia.sharkfest.util.LogUtility;
import com.quatevia.sharkfest.wipcommands.WIPCommand;
import com.quatevia.sharkfest.wipcommands.WIPCommandCacheEditionImage;
import com.quatevia.sharkfest.wipcommands.WIPCommandDeleteEdition;
import com.quatevia.sharkfest.wipcommands.WIPCommandDownloadCoverImage;
import com.quatevia.sharkfest.wipcommands.WIPCommandDownloadEdition;
import com.quatevia.sharkfest.wipcommands.WIPCommandDownloadEditionWithOptions;
import com.quatevia.sharkfest.wipcommands.WIPCommandGetAccessToken;
import com.quatevia.sharkfest.wipcommands.WIPCommandGetApplicationMode;
import com.quatevia.sharkfest.wipcommands.WIPCommandGetApplicationSchema;
import com.quatevia.sharkfest.wipcommands.WIPCommandGetDefaultJS;
import com.quatevia.sharkfest.wipcommands.WIPCommandGetDeviceClassification;
import com.quatevia.sharkfest.wipcommands.WIPCommandGetDownloadInformation;
import com.quatevia.sharkfest.wipcommands.WIPCommandGetStoredTrackingData;
import com.quatevia.sharkfest.wipcommands.WIPCommandLockOrientaion;
import com.quatevia.sharkfest.wipcommands.WIPCommandLoginUser;
import com.quatevia.sharkfest.wipcommands.WIPCommandLogoutUser;
import com.quatevia.sharkfest.wipcommands.WIPCommandPersistData;
import com.quatevia.sharkfest.wipcommands.WIPCommandQueryEditionInformation;
import com.quatevia.sharkfest.wipcommands.WIPCommandRefreshEditionInformation;
import com.quatevia.sharkfest.wipcommands.WIPCommandRetrievePersistedData;
import com.quatevia.sharkfest.wipcommands.WIPCommandReturnToDefaultEdition;
import com.quatevia.sharkfest.wipcommands.WIPCommandSendStoredTrackingData;
import com.quatevia.sharkfest.wipcommands.WIPCommandSendTrackingData;
import com.quatevia.sharkfest.wipcommands.WIPCommandSetApplicationSchema;
import com.quatevia.sharkfest.wipcommands.WIPCommandSetHorizontalScrollEnabled;
import com.quatevia.sharkfest.wipcommands.WIPCommandSetNavigatorEnabled;
import com.quatevia.sharkfest.wipcommands.WIPCommandStoreTrackingData;
import com.quatevia.sharkfest.wipcommands.WIPCommandTakeSnapshot;
import com.quatevia.sharkfest.wipcommands.WIPCommandUpdateSnapshot;
import com.quatevia.sharkfest.wipcommands.WIPCommandVerifyLogin;
import com.quatevia.sharkfest.wipcommands.WIPCommandViewEdition;
import com.quatevia.sharkfest.wipcommands.WIPCommandWebServiceEndpoint;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds no fields of its own: every call fetches the activity afresh from cordova and casts it to
 * FlipletActivity, so the plugin only works inside that activity type; any other activity makes
 * the cast throw ClassCastException.
 */
public class WIPPlugin extends CordovaPlugin {

	/**
	 * Shared tail of every enqueuing branch; the command must be Runnable because it goes straight
	 * to ExecutorService.execute, which returns before the command has run.
	 */
	private void enqueueWIPCommand(WIPCommand command){
		FlipletActivity flipletActivity = (FlipletActivity)this.cordova.getActivity();
		// The flag is raised before submission, so it is already set by the time a pool thread can
		// start the command.
		flipletActivity.setWipCommandsProcessingFlag(true);
		ExecutorService threadPool = flipletActivity.getThreadPool();
		// Submission is asynchronous, so the callers' true return only means the command was
		// queued, not that it finished or succeeded.
		threadPool.execute(command);
	}
	
	/**
	 * Reads the schema from index 0 and the web service URL from index 1; both share one try, so a
	 * bad index 0 also skips the URL, and the command is enqueued either way.
	 */
	private boolean executeSetApplicationSchema(JSONArray args,
			CallbackContext callbackContext) {
		WIPCommandSetApplicationSchema wipCommand = new WIPCommandSetApplicationSchema();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {
			wipCommand.setCurrentSchema(args.getString(0));
			wipCommand.setWsUrl(args.getString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}

	private boolean executeGetApplicationSchema(CallbackContext callbackContext) {
		WIPCommandGetApplicationSchema wipCommand = new WIPCommandGetApplicationSchema();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}

	private boolean executeGetDownloadInformation(
			CallbackContext callbackContext) {
		WIPCommandGetDownloadInformation wipCommand = new WIPCommandGetDownloadInformation();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}
	
	/**
	 * Takes the handle id as an int from index 0 and the mode string from index 1, e.g. [42,
	 * "full"] gives handle 42 and mode "full"; if index 0 fails, the mode is never set.
	 */
	private boolean executeDownloadEdition(JSONArray args,
			CallbackContext callbackContext) {
		WIPCommandDownloadEdition wipCommand = new WIPCommandDownloadEdition();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {
			wipCommand.setHandleId(args.getInt(0));
			wipCommand.setMode(args.getString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}

	/**
	 * Parses the same two arguments in the same order as executeDownloadEdition; only the command
	 * class that receives them differs.
	 */
	private boolean executeDownloadEditionWithOptions(JSONArray args,
			CallbackContext callbackContext) {
		WIPCommandDownloadEditionWithOptions wipCommand = new WIPCommandDownloadEditionWithOptions();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {
			wipCommand.setHandleId(args.getInt(0));
			wipCommand.setMode(args.getString(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}
	
	/**
	 * Reads only positions 1, 3 and 5 (handle id, page number, animation); positions 0, 2 and 4
	 * are ignored, so [x, 7, y, 3, z, "fade"] yields handle 7, page 3 and animation "fade".
	 */
	private boolean executeViewEdition(JSONArray args,
			CallbackContext callbackContext) {
		WIPCommandViewEdition wipCommand = new WIPCommandViewEdition();
		// Priority is set before the command is handed to the pool, like the other HIGH commands
		// here, so it is in place at submission time.
		wipCommand.setPriority(WIPCommand.ExecutionPriority.HIGH);
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {
			wipCommand.setHandleId(args.getInt(1));
			wipCommand.setPageNo(args.getInt(3));
			wipCommand.setAnimation(args.getString(5));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}

	/**
	 * Unlike the download actions, the handle id for deletion comes from index 1, not index 0.
	 */
	private boolean executeDeleteEdition(JSONArray args,
			CallbackContext callbackContext) {
		WIPCommandDeleteEdition wipCommand = new WIPCommandDeleteEdition();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {
			wipCommand.setHandleId(args.getInt(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}
	
	/**
	 * Uses args.get, so name and content are passed on as raw JSON values (string, number,
	 * JSONObject and so on) without conversion; they come from indices 1 and 3.
	 */
	private boolean executePersistData(JSONArray args,
			CallbackContext callbackContext) {
		WIPCommandPersistData wipCommand = new WIPCommandPersistData();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {			
			wipCommand.setValueName(args.get(1));
			wipCommand.setValueContent(args.get(3));			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}
	
	/**
	 * Only the name at index 1 is read; a missing index leaves the name unset but still enqueues
	 * the command.
	 */
	private boolean executeRetrievePersistedData(JSONArray args,
			CallbackContext callbackContext) {
		WIPCommandRetrievePersistedData wipCommand = new WIPCommandRetrievePersistedData();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {			
			wipCommand.setValueName(args.get(1));		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}

	/**
	 * The flag comes from index 1 via getBoolean; if that throws, setEnable is never called and
	 * the command runs with whatever default it holds.
	 */
	private boolean executeSetNavigatorEnabled(JSONArray args, CallbackContext callbackContext) {
		WIPCommandSetNavigatorEnabled wipCommand = new WIPCommandSetNavigatorEnabled();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {			
			wipCommand.setEnable(args.getBoolean(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}
	
	/**
	 * Same argument layout as executeSetNavigatorEnabled: a single boolean at index 1.
	 */
	private boolean executeSetHorizontalScrollEnabled(JSONArray args, CallbackContext callbackContext) {
		WIPCommandSetHorizontalScrollEnabled wipCommand = new WIPCommandSetHorizontalScrollEnabled();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {			
			wipCommand.setEnable(args.getBoolean(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}	
	
	/**
	 * Handle id is read from index 1, matching deleteEdition rather than downloadEdition.
	 */
	private boolean executeDownloadCoverImage(JSONArray args, CallbackContext callbackContext) {
		WIPCommandDownloadCoverImage wipCommand = new WIPCommandDownloadCoverImage();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {			
			wipCommand.setHandleId(args.getInt(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}

	/**
	 * The page number comes from index 1; a parse failure leaves it unset.
	 */
	private boolean executeReturnToDefaultEdition(JSONArray args, CallbackContext callbackContext) {
		WIPCommandReturnToDefaultEdition wipCommand = new WIPCommandReturnToDefaultEdition();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		try {			
			wipCommand.setPageNo(args.getInt(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);		
		return true;
	}
	
	/**
	 * Index 0 is the tracking data string and index 1 the send-to-server flag; if index 0 fails,
	 * the flag is skipped too because both share one try.
	 */
	private boolean executeStoreTrackingData(JSONArray args, CallbackContext callbackContext) {
		WIPCommandStoreTrackingData wipCommand = new WIPCommandStoreTrackingData();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());

		try {
			wipCommand.setTrackingData(args.getString(0));
			wipCommand.setSendToServer(args.getBoolean(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.enqueueWIPCommand(wipCommand);
		return true;
	}
	
	/**
	 * Takes no arguments, so any values JavaScript passes are ignored.
	 */
	private boolean executeUpdateSnapshot(CallbackContext callbackContext) {
		WIPCommandUpdateSnapshot wipCommand = new WIPCommandUpdateSnapshot();
		wipCommand.setCallback(callbackContext);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());

		this.enqueueWIPCommand(wipCommand);
		return true;
	}
		
	/**
	 * Collects integer handle ids from the nested array at index 1. A failing element stops the
	 * loop but keeps the ids read so far: [x, [4, "a", 9]] yields [4], and the command is enqueued
	 * with just that id.
	 */
	private boolean executeCacheEditionImages(JSONArray args, CallbackContext callbackContext) {
		List<Integer> handleIds = new ArrayList<Integer>();
		try {
			JSONArray editionList = args.getJSONArray(1);
			// The length is read once into i_len so the bound is not recomputed on each pass.
			for(int i=0,i_len=editionList.length(); i<i_len; i++){
				handleIds.add(editionList.getInt(i));
			}			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only enqueue when at least one handle id was read
		if(handleIds.size() > 0){
			WIPCommandCacheEditionImage wipCommand = new WIPCommandCacheEditionImage();
			wipCommand.setCallback(callbackContext);
			wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
			wipCommand.setHandleIds(handleIds);
			this.enqueueWIPCommand(wipCommand);
		} else {
			// With no id read, nothing is enqueued and the caller is told so at once.
			callbackContext.error("{\"success\":\"FALSE\",\"message\":\"edition ids not provided\"}");
		}		
		
		// Returns true even on the error path, since the callback has already received its error.
		return true;
	}

	/**
	 * Unlike the other parsers, a failure here sets the endpoint explicitly to the empty string,
	 * so the command never runs with the field unset.
	 */
	private boolean executeSetWSEndpoint(JSONArray args,
			CallbackContext callbackContext) {
		WIPCommandWebServiceEndpoint wipCommand = new WIPCommandWebServiceEndpoint();
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipCommand.setCallback(callbackContext);
		try {
			wipCommand.setWebserviceEndpoint(args.getString(1));
		} catch (JSONException e) {
			e.printStackTrace();			
			wipCommand.setWebserviceEndpoint("");
		}
		this.enqueueWIPCommand(wipCommand);
		return true;
	}

	/**
	 * Email is read from index 1 and password from index 3; if the email fails, the password is
	 * not read.
	 */
	private boolean executeLoginUser(JSONArray args,
			CallbackContext callbackContext) {
		WIPCommandLoginUser wipCommand = new WIPCommandLoginUser();
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipCommand.setCallback(callbackContext);
		try {
			wipCommand.setEmail(args.getString(1));
			wipCommand.setPassword(args.getString(3));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.enqueueWIPCommand(wipCommand);
		return true;
	}

	private boolean executeLogoutUser(CallbackContext callbackContext) {
		WIPCommandLogoutUser wipCommand = new WIPCommandLogoutUser();
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipCommand.setCallback(callbackContext);

		this.enqueueWIPCommand(wipCommand);
		return true;
	}
	
	/**
	 * Like logout, it takes no arguments; the result reaches JavaScript only through the command's
	 * callback.
	 */
	private boolean executeVerifyLogin(CallbackContext callbackContext) {
		WIPCommandVerifyLogin wipCommand = new WIPCommandVerifyLogin();
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipCommand.setCallback(callbackContext);

		this.enqueueWIPCommand(wipCommand);
		return true;
	}
	
	/**
	 * Marked HIGH priority like viewEdition and queryEditionInformation. The callback is attached
	 * after parsing but still before enqueueing, which is the only order that matters here.
	 */
	private boolean executeRefreshEditionInformation(JSONArray args, CallbackContext callbackContext) {
		WIPCommandRefreshEditionInformation wipCommand = new WIPCommandRefreshEditionInformation();
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipCommand.setPriority(WIPCommand.ExecutionPriority.HIGH);
		try {
			// Any int above zero means true: 1 or 5 gives true, while 0 or -1 gives false. A value
			// such as true that getInt cannot read falls through to the catch below.
			wipCommand.setUpdate(args.getInt(0)>0?true:false);
		} catch (JSONException e) {
			// The flag may also arrive as a boolean
			try {
				wipCommand.setUpdate(args.getBoolean(0));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}			
		}
		wipCommand.setCallback(callbackContext);
		
		this.enqueueWIPCommand(wipCommand);
		return true;
	}
	
	/**
	 * Query type is read as an int from index 1 and the command runs at HIGH priority; a parse
	 * failure leaves the type unset.
	 */
	private boolean executeQueryEditionInformation(JSONArray args, CallbackContext callbackContext) {
		WIPCommandQueryEditionInformation wipCommand = new WIPCommandQueryEditionInformation();
		wipCommand.setPriority(WIPCommand.ExecutionPriority.HIGH);
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipCommand.setCallback(callbackContext);
		try {
			wipCommand.setQueryType(args.getInt(1));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipCommand);
		return true;
	}
	
	private boolean executeGetAccessToken(CallbackContext callbackContext) {

		WIPCommandGetAccessToken wipCommand = new WIPCommandGetAccessToken();
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipCommand.setCallback(callbackContext);
		
		this.enqueueWIPCommand(wipCommand);
		return true;
	}
	
	/**
	 * Handled synchronously on the calling thread rather than through the pool, and no callback is
	 * used, so this method sends no reply to JavaScript.
	 */
	private boolean executeWebviewDidFinishLoading() {
		FlipletActivity flipletActivity = (FlipletActivity) this.cordova.getActivity();
		
		// Chooses the target by the activity's isSnapshotting field: the snapshot manager's
		// webview while a snapshot is in progress, otherwise the currently active webview.
		if (flipletActivity.isSnapshotting) {
			SnapshottingWebView webview = flipletActivity.getSnapshotManager().webView;
			webview.webviewDidFinishLoading();
		}
		else {
			FlipletWebView webview = flipletActivity.getWebviewManager().getActiveWebview();
			webview.webviewDidFinishLoading();
		}
		return true;
	}

	private boolean executeGetDeviceClassification(CallbackContext callbackContext) {
		WIPCommandGetDeviceClassification getDeviceClassification = new WIPCommandGetDeviceClassification();
		getDeviceClassification.setCallback(callbackContext);
		getDeviceClassification.setFlipletActivity((FlipletActivity) cordova.getActivity());
		
		this.enqueueWIPCommand(getDeviceClassification);
		return true;
	}
	
	private boolean executeGetStoredTrackingData(CallbackContext callbackContext) {
		WIPCommandGetStoredTrackingData wipcommand = new WIPCommandGetStoredTrackingData();
		wipcommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipcommand.setCallback(callbackContext);
		this.enqueueWIPCommand(wipcommand);
		return true;
	}
	
	/**
	 * Only the hash at index 0 is read; on failure it stays unset and the command is still
	 * enqueued.
	 */
	private boolean executeSendStoredTrackingData(JSONArray args, CallbackContext callbackContext) {
		WIPCommandSendStoredTrackingData wipcommand = new WIPCommandSendStoredTrackingData();
		wipcommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipcommand.setCallback(callbackContext);
		
		try {
			wipcommand.setTrackingHash(args.getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipcommand);
		return true;
	}
	
	private boolean executeGetDefaultJS(CallbackContext callbackContext) {
		WIPCommandGetDefaultJS wipcommand = new WIPCommandGetDefaultJS();
		wipcommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipcommand.setCallback(callbackContext);
		
		this.enqueueWIPCommand(wipcommand);
		return true;
	}
	private boolean executeGetApplicationMode(CallbackContext callbackContext) {
		WIPCommandGetApplicationMode wipcommand = new WIPCommandGetApplicationMode();
		wipcommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipcommand.setCallback(callbackContext);
		
		this.enqueueWIPCommand(wipcommand);
		return true;
	}	

	/**
	 * Even without an activity on the command, enqueueWIPCommand still casts the plugin's activity
	 * to get the flag and thread pool, so that activity must still be a FlipletActivity.
	 */
	private boolean executeLockOrientation(CallbackContext callbackContext) {		
		// This command gets only a callback and no activity.
		WIPCommandLockOrientaion objLockOrientation = new WIPCommandLockOrientaion();
		objLockOrientation.setCallback(callbackContext);		
		this.enqueueWIPCommand(objLockOrientation);
		return true;
	}
	/**
	 * Reads the tracking data from index 0 only; unlike storeTrackingData, no send-to-server flag
	 * is read.
	 */
	private boolean executeSendTrackingData(JSONArray args, CallbackContext callbackContext) {
		WIPCommandSendTrackingData wipcommand = new WIPCommandSendTrackingData();
		wipcommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipcommand.setCallback(callbackContext);
		
		try {
			wipcommand.setTrackingData(args.getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		this.enqueueWIPCommand(wipcommand);
		return true;
	}
	/**
	 * Takes no arguments; a snapshot is requested simply by enqueueing the command with the
	 * activity and callback.
	 */
	private boolean executeTakeSnapShot(CallbackContext callbackContext) {

		WIPCommandTakeSnapshot wipCommand = new WIPCommandTakeSnapshot();
		wipCommand.setFlipletActivity((FlipletActivity) cordova.getActivity());
		wipCommand.setCallback(callbackContext);
		
		this.enqueueWIPCommand(wipCommand);
		return true;
	}

	/**
	 * Dispatches by exact, case-sensitive string equality, checking names in order until one
	 * matches. The returned value is the CordovaPlugin signal of whether the action was handled;
	 * every helper returns true.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		// Stays false for the branches that call no helper: the two test actions,
		// reinitWithMockWebService, logJavascriptGlobalError and unknown actions.
		boolean success = false;

		// These actions do nothing, never touch the callback and return false.
		if (action.equals("testPluginJavascriptMethod") || action.equals("testBasicNativeJavascriptMethod")) {
			// nothing to do for these actions
		} else if (action.equals("webviewDidFinishLoading")) {
			success = executeWebviewDidFinishLoading();
		} else if (action.equals("reinitWithMockWebService")) {
			// nothing to do for this action
		} else if (action.equals("getApplicationSchema")) {
			success = executeGetApplicationSchema(callbackContext);
		} else if (action.equals("setApplicationSchema")) {
			success = executeSetApplicationSchema(args, callbackContext);
		} else if (action.equals("setWSEndpoint")) {
			success = executeSetWSEndpoint(args, callbackContext);
		} else if (action.equals("loginUser")) {
			success = executeLoginUser(args, callbackContext);
		} else if (action.equals("logoutUser")) {
			success = executeLogoutUser(callbackContext);
		} else if (action.equals("verifyLogin")) {
			success = executeVerifyLogin(callbackContext);
		} else if (action.equals("refreshEditionInformation")) {
			success = executeRefreshEditionInformation(args, callbackContext);
		} else if (action.equals("queryEditionInformation")) {
			success = executeQueryEditionInformation(args, callbackContext);
		} else if (action.equals("getDownloadInformation")) {
			success = executeGetDownloadInformation(callbackContext);
		} else if (action.equals("downloadEdition")) {
			success = executeDownloadEdition(args, callbackContext);
		} else if (action.equals("viewEdition")) {
			success = executeViewEdition(args, callbackContext);
		} else if (action.equals("deleteEdition")) {
			success = executeDeleteEdition(args, callbackContext);
		} else if (action.equals("persistData")) {
			success = executePersistData(args, callbackContext);
		} else if (action.equals("retrievePersistedData")) {
			success = executeRetrievePersistedData(args, callbackContext);
		} else if (action.equals("setNavigatorEnabled")) {
			success = executeSetNavigatorEnabled(args, callbackContext);
		} else if (action.equals("setHorizontalScrollEnabled")) {
			success = executeSetHorizontalScrollEnabled(args, callbackContext);
		} else if (action.equals("downloadCoverImage")) {
			success = executeDownloadCoverImage(args, callbackContext);
		} else if (action.equals("cacheEditionImages")) {
			success = executeCacheEditionImages(args, callbackContext);
		} else if (action.equals("returnToDefaultEdition")) {
			success = executeReturnToDefaultEdition(args, callbackContext);
		} else if (action.equals("storeTrackingData")) {
			success = executeStoreTrackingData(args, callbackContext);
		} else if (action.equals("updateSnapshot")) {
			success = executeUpdateSnapshot(callbackContext);
		} else if (action.equals("takeSnapShot")) {
			success = executeTakeSnapShot(callbackContext);
		} else if (action.equals("getAccessToken")) {
			success = executeGetAccessToken(callbackContext);
		} else if (action.equals("getStoredTrackingData")) {
			success = executeGetStoredTrackingData(callbackContext);
		} else if (action.equals("sendStoredTrackingData")) {
			success = executeSendStoredTrackingData(args, callbackContext);
		} else if (action.equals("sendTrackingData")) {
			success = executeSendTrackingData(args, callbackContext);
		} else if(action.equals("getApplicationMode")){
			success = executeGetApplicationMode(callbackContext);
		} else if(action.equals("getDefaultJS")){
			success = executeGetDefaultJS(callbackContext);
		} else if (action.equals("downloadEditionWithOptions")){
			success = executeDownloadEditionWithOptions(args, callbackContext);
		} else if (action.equals("logJavascriptGlobalError")) {
			// Reads message, URL and line from indices 0 to 2. Unlike the helpers, a JSONException
			// here is not caught and propagates out of execute, which declares it.
			Log.e("Javascript Global Error", "Message: " + args.getString(0) + 
							" \nURL: " + args.getString(1) + " \nLine:" + args.getString(2));
		} else if (action.equals("getDeviceClassification")) {
			success = executeGetDeviceClassification(callbackContext);
		} else if(action.equals("lockOrientaion")){
			// The action string must match this spelling exactly for the branch to run.
			success = executeLockOrientation(callbackContext);			
		} else {
			// An unknown action is logged to logcat and to the file log. The callback then gets an
			// empty success reply, while execute still returns false.
			Log.e("WIP command not found", action);
			LogUtility.logToFile("Action not found --> "+ action);
			callbackContext.success();
		}
		return success;
	}
}
