/*
 * Deletes an installed edition: it removes the stored page snapshots for each of its URLs and
 * orientations, drops its download record, and asks the edition manager to delete it. Success,
 * with the downloads list, is reported only when that deletion calls back. The default edition and
 * editions that are not installed are refused with FALSE and an "Edition not installed" message.
 */
package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.GlobalApplicationVariables;
import com.quatevia.sharkfest.dimension.ScreenUtility;
import com.quatevia.sharkfest.enums.DeviceClassification;
import com.quatevia.sharkfest.enums.PageOrientation;
import com.quatevia.sharkfest.model.Edition;

import java.util.ArrayList;
import java.util.List;

public class WIPCommandDeleteEdition extends WIPCommand {

    private int handleId;

    @Override
    public void run() {

        DeviceClassification device= flipletActivity.getDeviceClassification(ScreenUtility.getMinimumScreenWidthDp( context));

        if(handleId==GlobalApplicationVariables.DEFAULT_EDITION_ID || !flipletActivity.getEditionManager().isInstalled(handleId)){
            responseJSON.put("success", "FALSE");
            responseJSON.put("message", "Edition not installed");
            if(callback != null){
                callback.success(getJSONResponseString());
            }

        }
        else
        {
            Edition edition = flipletActivity.getEditionManager().getEditionInformation(handleId);
            ArrayList<String> urlList = flipletActivity.getEditionManager().getPageURLS(handleId);
            List<PageOrientation> pageOrientations = new ArrayList<PageOrientation>();

            // A phone deletes only Portrait snapshots, even for editions marked Both; other
            // devices delete both orientations for Both, and otherwise the edition's own
            // orientation.
            if(device == DeviceClassification.DEVICE_PHONE)
            {
                pageOrientations.add(PageOrientation.Portrait);
            }
            else
            {
                PageOrientation pgOrtn = PageOrientation.getEnum(edition.getEditionOrientation());


                if(pgOrtn.equals(PageOrientation.Both)){

                    pageOrientations.add(PageOrientation.Portrait);
                    pageOrientations.add(PageOrientation.Landscape);

                }
                else
                {
                    pageOrientations.add(pgOrtn);
                }
            }

            for (String url : urlList)
            {
                for (PageOrientation snapshotPageOrientation : pageOrientations)
                {
                    // Only existing snapshots are deleted, so a missing one for a page is skipped
                    // without error.
                    boolean snapshotExists = flipletActivity.getSnapshotManager().doesSnapshotExist(url, snapshotPageOrientation);

                    if(snapshotExists)
                    {
                        flipletActivity.getSnapshotManager().deleteSnapshot(url, snapshotPageOrientation);
                    }
                }
            }

            AsyncCommandResponder deleteSuccessCallbackResponder = new AsyncCommandResponder() {


                @Override
                public Object call() throws Exception
                {
                    responseJSON.put("success", "TRUE");
                    // The downloads list is read when the deletion completes, which is after this
                    // edition's download record was removed below.
                    responseJSON.put("downloads", flipletActivity.getDownloadManager().getDownloadListStringArray());

                    if(callback != null){
                        callback.success(getJSONResponseString());
                    }

                    return  true;
                }
            };

            // The download record is removed before the edition manager starts deleting, not after
            // it succeeds.
            flipletActivity.getDownloadManager().removeDownloadInfo(handleId);

            flipletActivity.getEditionManager().delete(handleId, deleteSuccessCallbackResponder);
        }
    }

    /**
     * Must be called before run(); otherwise the handle id is the int default of zero.
     */
    public void setHandleId(int handleId) {
        this.handleId = handleId;
    }
}
