/*
 * Downloads and installs an edition for the Web App by chaining asynchronous responders. run first
 * checks that the edition manager knows the edition. It then asks the web service for the
 * edition's download URL and hands that URL to the download manager; a complete download leads to
 * installing the zip from the bundles directory. handleId serves as the edition id, the download
 * key and the zip file name, and both setters must be called before run. All responders put into
 * the command's shared responseJSON, so each reply carries the fields put by earlier steps.
 */
package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.datasources.remote.DownloadEditionURLJSON;
import com.quatevia.sharkfest.datasources.remote.WIPServiceResponseJSON;
import com.quatevia.sharkfest.manager.DownloadManager;
import com.quatevia.sharkfest.model.DownloadEditionURL;
import com.quatevia.sharkfest.model.Edition;

import java.io.File;

/**
 * <h1>WIPCommandDownloadEdition</h1>
 *
 * The WIP Command for downloading an Edition from the server.
 */
public class WIPCommandDownloadEdition extends WIPCommand {

    /**
     * The handle of the download for the Edition.
     */
    private int handleId;

    /**
     * The mode supplied by the Web App.
     */
    private String mode;

    /**
     * The result that is received from the server.
     */
    private StringBuilder result;

    @Override
    public void run() {
        // An unknown handleId ends the command here: no web request is made, and the reply with
        // success FALSE and message Unknown Edition goes through callback.success.
        Edition edition = flipletActivity.getEditionManager().getEditionInformation(handleId);
        if(edition == null) {
            responseJSON.put("success", "FALSE");
            responseJSON.put("message", "Unknown Edition");
            if (callback != null) callback.success(getJSONResponseString());
        } else {
            String authToken = getUserAuthenticationToken();
            // A fresh buffer for each run; it is passed to the web service call at the end and
            // read back by the success responder below.
            result = new StringBuilder();
            AsyncCommandResponder downloadEditionSuccessCallback = new AsyncCommandResponder() {
                @Override
                public Object call() throws Exception {
                    WIPServiceResponseJSON wipServiceResponseJSON = new WIPServiceResponseJSON();
                    wipServiceResponseJSON.fromJSON(result.toString());
                    // A reply whose response is not successful is passed to callback.error as the
                    // raw service text, not as responseJSON.
                    if (!wipServiceResponseJSON.getResponse().isSuccess()) {
                        callback.error(result.toString());
                        return false;
                    }
                    DownloadEditionURLJSON downloadEditionURLJSON = new DownloadEditionURLJSON();
                    // The service's result part is parsed a second time to get the edition's
                    // download URL.
                    downloadEditionURLJSON.fromJSON(wipServiceResponseJSON.getResponse().getResult());
                    DownloadEditionURL downloadEditionURL = downloadEditionURLJSON.getResponse();

                    AsyncCommandResponder callbackResponder = new AsyncCommandResponder() {
                        @Override
                        public Object call() throws Exception {

                            // Any download status other than COMPLETE reports an error and skips
                            // installation entirely.
                            DownloadManager.DownloadInfo downloadInfo = flipletActivity.getDownloadManager().getDownloadInfo(handleId);

                            if(!downloadInfo.getDownloadStatus().equals(DownloadManager.DownloadStatus.COMPLETE)) {
                                responseJSON.put("message", "Download of edition failed");
                                callback.error(getJSONResponseString());
                                return false;
                            }

                            // This will be the path of the downloaded zip file.
                            String zipFilePath = "";
                            // If building the path throws, for example when getExternalFilesDir
                            // returns null, the exception is printed and zipFilePath keeps its
                            // empty value, which is still passed to install.
                            try {
                                // Determine the local path of the downloaded zip.
                                File bundlesDirectory = context.getExternalFilesDir(context.getString(R.string.bundlesDirectory));
                                // For handleId 42 the path is the bundles directory followed by
                                // /42.zip, the same name both installation responders rebuild.
                                zipFilePath = bundlesDirectory.getAbsolutePath() + "/" + handleId + ".zip";
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            AsyncCommandResponder installationCompleteResponder = new AsyncCommandResponder() {
                                @Override
                                public Object call() throws Exception {

                                    // Remove the downloaded zip file.
                                    String bundleFilePath = context.getExternalFilesDir(context.getString(R.string.bundlesDirectory)).getAbsolutePath();
                                    // The path is rebuilt from handleId rather than taken from the
                                    // enclosing variable, so the zip is removed once installation
                                    // completes.
                                    String zipFilePath = bundleFilePath + "/" + handleId + ".zip";
                                    File file = new File(zipFilePath);
                                    file.delete();

                                    // Set the success for the responseJSON
                                    responseJSON.put("success", "TRUE");
                                    if (callback != null) callback.success(getJSONResponseString());
                                    return true;
                                }
                            };

                            AsyncCommandResponder installationErrorResponder = new AsyncCommandResponder() {
                                @Override
                                public Object call() throws Exception {

                                    // Remove the downloaded zip file.
                                    String bundleFilePath = context.getExternalFilesDir(context.getString(R.string.bundlesDirectory)).getAbsolutePath();
                                    // The zip is deleted after a failed installation as well, so
                                    // it does not remain in the bundles directory either way.
                                    String zipFilePath = bundleFilePath + "/" + handleId + ".zip";
                                    File file = new File(zipFilePath);
                                    file.delete();

                                    // Set the error for the responseJSON
                                    responseJSON.put("success", "FALSE");
                                    responseJSON.put("message", "Error decompressing data");
                                    // The failure is sent through callback.success, with success
                                    // FALSE and the decompression message carried in the JSON.
                                    if (callback != null) callback.success(getJSONResponseString());

                                    return true;
                                }
                            };
                            // Install the downloaded bundle
                            boolean installationSuccess = flipletActivity.getEditionManager().install(handleId, zipFilePath, installationCompleteResponder, installationErrorResponder);
                            // A false return from install reports through callback.error with the
                            // installation message, while this responder still returns true.
                            if(!installationSuccess) {
                                responseJSON.put("message", "Installation was unsuccessful");
                                callback.error(getJSONResponseString());
                            }

                            return true;
                        }
                    };
                    // Starts downloading the edition URL under handleId; callbackResponder is the
                    // hook that checks the outcome recorded for that handle.
                    flipletActivity.getDownloadManager().download(handleId, downloadEditionURL.getEditionURL(), callbackResponder);
                    return true;
                }
            };

            // Add the download edition error callback.
            AsyncCommandResponder downloadEditionErrorCallback = new AsyncCommandResponder() {
                @Override
                public Object call() throws Exception {
                    // A failed web service request reports the connection error text from
                    // resources rather than JSON.
                    callback.error(flipletActivity.getString(R.string.webservice_connection_error));
                    return true;
                }
            };

            // A mode of the literal text "null" is sent to the service as an empty string.
            if(mode.equals("null"))
                mode = "";

            // handleId is sent as its decimal text, so 42 becomes "42"; the two responders decide
            // what the callback finally receives.
            flipletActivity.getWIPWebservice().downloadEdition(authToken, "" + handleId, mode, result, downloadEditionSuccessCallback, downloadEditionErrorCallback);
        }
    }

    /**
     * Sets the handleId of the download for the Edition.
     * @param handleId The handle for the download
     */
    public void setHandleId(int handleId) { this.handleId = handleId; }

    /**
     * Sets the mode supplied by the Web App.
     * @param mode The mode supplied by the Web App.
     */
    public void setMode(String mode) {
        // run calls equals on this value, so a non-null string must be set before run.
        this.mode = mode;
    }
}
