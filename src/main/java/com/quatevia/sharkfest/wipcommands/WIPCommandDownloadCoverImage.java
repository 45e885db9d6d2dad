package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.manager.DownloadManager;
import com.quatevia.sharkfest.model.Edition;

public class WIPCommandDownloadCoverImage extends WIPCommand {

    private int handleId;

    @Override
    public void run() {

        Edition edition = flipletActivity.getEditionManager().getEditionInformation(handleId);
        if (edition == null) {
            responseJSON.put("success", "FALSE");
            responseJSON.put("message", "Unknown Edition");
            if (callback != null) {
                callback.success(getJSONResponseString());
            }
            return;
        }

        //Check if cover image is already downloaded
        if (edition.getEditionCoverImage() != null) {
            // Unlike the unknown-edition case, this FALSE response carries no message.
            if (edition.getEditionCoverImage().contains("file://")) {
                responseJSON.put("success", "FALSE");
                if (callback != null) {
                    callback.success(getJSONResponseString());
                }
                return;
            }
        }

        String url = edition.getEditionCoverImage();

        AsyncCommandResponder coverImageDownloadCompleteResponder = new AsyncCommandResponder() {

            @Override
            public Object call() throws Exception {

                // Runs when the download ends; any status other than COMPLETE is reported as an
                // error carrying the connection-error string.
                DownloadManager.DownloadStatus downloadStatus = flipletActivity.getCoverImagesDownloadManager().getDownloadInfo(handleId).getDownloadStatus();
                if (!downloadStatus.equals(DownloadManager.DownloadStatus.COMPLETE)) {
                    callback.error(flipletActivity.getString(R.string.webservice_connection_error));
                } else {

                    //Set file location of cover image in edition manager and save
                    String fileName = "file://" + flipletActivity.getCoverImagesDownloadManager().getDownloadDirectory() + "/" + handleId + flipletActivity.getCoverImagesDownloadManager().getFileExtension();

                    Edition edition = flipletActivity.getEditionManager().getEditionInformation(handleId);
                    edition.setEditionCoverImage(fileName);
                    flipletActivity.getEditionManager().saveEdition(edition);

                    //Return callback
                    responseJSON.put("success", "TRUE");
                    callback.success(getJSONResponseString());
                }

                return true;

            }
        };

        // run() returns at once; the response is sent later, from the responder.
        flipletActivity.getCoverImagesDownloadManager().download(handleId, url, coverImageDownloadCompleteResponder);

    }

    public void setHandleId(int handleId) {
        this.handleId = handleId;
    }
}
