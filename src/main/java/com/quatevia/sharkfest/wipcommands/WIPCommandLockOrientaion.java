package com.quatevia.sharkfest.wipcommands;

/**
 * <h1>WIPCommandLockOrientaion</h1>
 *
 * The WIP Command for locking orientation.
 */
public class WIPCommandLockOrientaion extends WIPCommand {

    @Override
    public void run() {
        // Only reports success "true". This command changes no orientation.
        responseJSON.put("success", "true");
		if(callback != null) callback.success(getJSONResponseString());
    }
}
