package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.FlipletWebView;

/**
 * <h1>WIPCommandPageLoaded</h1>
 *
 * The WIP Command for notifying the Runner that the content for the page has successfully loaded.
 */
public class WIPCommandPageLoaded extends WIPCommand {

	private FlipletWebView webView;

	@Override
	public void run() {
		// setWebView must be called before run. Success is sent with no payload.
		webView.webviewDidFinishLoading();
		if(callback != null) callback.success();
	}

	public void setWebView(FlipletWebView webView) {
		this.webView = webView;
	}
}
