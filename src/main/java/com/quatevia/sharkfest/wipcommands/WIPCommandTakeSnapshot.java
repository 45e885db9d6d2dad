/*
 * Tells the snapshot manager's webview that loading finished. It never calls the callback.
 */
package com.quatevia.sharkfest.wipcommands;

public class WIPCommandTakeSnapshot extends WIPCommand
{
    @Override
    public void run()
    {
        flipletActivity.getSnapshotManager().webView.webviewDidFinishLoading();
    }
}
