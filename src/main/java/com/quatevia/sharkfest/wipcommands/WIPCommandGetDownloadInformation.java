package com.quatevia.sharkfest.wipcommands;

/**
 * <h1>WIPCommandGetDownloadInformation</h1>
 *
 * The WIP Command for getting information about currently downloading Editions.
 */
public class WIPCommandGetDownloadInformation extends WIPCommand {

    @Override
    public void run() {

        // Always reports success TRUE. downloads carries the download manager's list as a string
        // array.
        responseJSON.put("success", "TRUE");
        responseJSON.put("downloads", flipletActivity.getDownloadManager().getDownloadListStringArray());
        if(callback != null) callback.success(getJSONResponseString());
    }
}
