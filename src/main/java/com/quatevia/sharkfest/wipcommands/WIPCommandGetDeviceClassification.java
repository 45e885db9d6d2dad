package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.dimension.ScreenUtility;

/**
 * <h1>WIPCommandGetDeviceClassification</h1>
 *
 * The WIP Command for retrieving the  device classification for the Device.
 */
public class WIPCommandGetDeviceClassification extends WIPCommand {

    @Override
    public void run() {

        // success is the lowercase "true" here. The classification is derived from the smallest
        // screen width in dp.
        responseJSON.put("success", "true");
        responseJSON.put("deviceClassification", flipletActivity.getDeviceClassification(
                ScreenUtility.getMinimumScreenWidthDp(context)).toString());
        if(callback != null) callback.success(getJSONResponseString());
    }
}
