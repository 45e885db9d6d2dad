/*
 * Stamps a tracking JSON object, saves it to the activity's persisted store and optionally uploads
 * it. The caller is told the tracking hash at once. The upload result reaches the page later as a
 * flDataTrackingSent DOM event carrying status success or error. The hash is both the store key
 * and the value the caller gets back, and a server reply marked as stored removes that entry
 * again. Any exception before the upload starts is also reported as an error event, and through
 * callback.error.
 */
package com.quatevia.sharkfest.wipcommands;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.datasources.remote.StoreTrackingDataResultJSON;
import com.quatevia.sharkfest.datasources.remote.WIPServiceResponseJSON;
import com.quatevia.sharkfest.util.SHA1;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class WIPCommandStoreTrackingData extends WIPCommand
{
    /**
     * Raw JSON text from the caller. run overwrites it with the stamped, re-serialized form that
     * is both stored and sent.
     */
    private String trackingData;
    private boolean sendToServer;
    /**
     * Handed to the upload call. Both responders read its text as the server reply.
     */
    private StringBuilder result;

    @Override
    public void run()
    {
        try
        {
            String authToken = getUserAuthenticationToken();
            final FlipletActivity fa = (FlipletActivity) context;
            result = new StringBuilder();

            // Unwraps a JSON object that arrives as a quoted string: "{\"a\":1}" first loses its
            // escapes and then its outer quotes, giving {"a":1}. An empty string throws here, and
            // the catch below turns that into an error event.
            if(trackingData.charAt(0) == '"' && trackingData.charAt(trackingData.length() - 1) == '"')
            {
                trackingData = trackingData.replace("\\\"", "\"");
                trackingData = trackingData.substring(1, trackingData.length() - 1);
            }

            JSONParser parser=new JSONParser();
            // Text that parses to something other than an object fails this cast and goes to the
            // catch.
            JSONObject json = (JSONObject) parser.parse(trackingData);

            Long actionTime = System.currentTimeMillis();
            json.put("action_time", actionTime);
            // The key is the SHA-1 of the millisecond timestamp's decimal text. Two calls in the
            // same millisecond get the same hash, so the later put replaces the earlier entry.
            final String hashedTimestamp = SHA1.SHA1(actionTime.toString());
            json.put("tracking_hash", hashedTimestamp);

            trackingData = JSONValue.toJSONString(json);
            AsyncCommandResponder successCallbackResponder = new AsyncCommandResponder()
            {
                @Override
                public Object call() throws Exception
                {
                    //parse result string.
                    WIPServiceResponseJSON wipServiceResponseJSON = new WIPServiceResponseJSON();
                    wipServiceResponseJSON.fromJSON(result.toString());

                    StoreTrackingDataResultJSON storeTrackingDataResultJSON = new StoreTrackingDataResultJSON();
                    storeTrackingDataResultJSON.fromJSON(wipServiceResponseJSON.getResponse().getResult());

                    // The stored entry is removed and the store rewritten only when the server
                    // reports it stored. Otherwise it stays persisted.
                    if(storeTrackingDataResultJSON.getResponse().isStored())
                    {
                        fa.getStoredData().remove(hashedTimestamp);
                        FlipletActivity.write(context, fa.getStoredData());
                    }

                    flipletActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // toScriptValue makes the reply a valid script literal even when the
                            // server returned text that isn't JSON.
                            String js = "var event = new CustomEvent('flDataTrackingSent' ,{\"detail\": {\"status\" : \"success\"," +
                                    "\"response\" :" + toScriptValue(result.toString()) + "},\"bubbles\": true,\"cancelable\": true});document.dispatchEvent(event);";
                            flipletActivity.getWebviewManager().getActiveWebview().loadUrl("javascript:" + js);
                        }
                    });

                    return false;
                }
            };

            AsyncCommandResponder failureCallbackResponder = new AsyncCommandResponder()
            {
                @Override
                public Object call() throws Exception
                {
                    flipletActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            String js = "var event = new CustomEvent('flDataTrackingSent' ,{\"detail\": {\"status\" : \"error\"," +
                                    "\"response\" :" + toScriptValue(result.toString()) + "},\"bubbles\": true,\"cancelable\": true});document.dispatchEvent(event);";
                            flipletActivity.getWebviewManager().getActiveWebview().loadUrl("javascript:" + js);
                        }
                    });
                    return false;
                }
            };

            // The entry is written before the caller is answered or the upload begins, so it is
            // kept even if the upload never completes.
            fa.getStoredData().put(hashedTimestamp, this.trackingData);
            FlipletActivity.write(context, fa.getStoredData());

            responseJSON.put("success", "TRUE");
            responseJSON.put("trackingHash", hashedTimestamp);

            // This reports local storage and the hash, not the upload outcome.
            if(callback != null)
                callback.success(getJSONResponseString());

            // When false, the data stays in local storage only, and no flDataTrackingSent event is
            // sent.
            if(sendToServer)
                flipletActivity.getWIPWebservice().storeTrackingData(authToken, trackingData, result, successCallbackResponder, failureCallbackResponder);
        }
        catch (final Exception exp)
        {
            flipletActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The exception text is quoted so it forms a valid, escaped script string
                    String js = "var event = new CustomEvent('flDataTrackingSent' ,{\"detail\": {\"status\" : \"error\"," +
                            "\"response\" :" + JSONValue.toJSONString(exp.toString()) + "},\"bubbles\": true,\"cancelable\": true});document.dispatchEvent(event);";
                    flipletActivity.getWebviewManager().getActiveWebview().loadUrl("javascript:" + js);
                }
            });

            if(callback!=null)
                callback.error(flipletActivity.getString(R.string.webservice_connection_error));
        }
    }

    /**
     * Valid JSON is re-serialized unchanged, so {"a":1} stays {"a":1}. Anything else is quoted as
     * a JSON string, so ok becomes "ok".
     */
    private static String toScriptValue(String text)
    {
        Object value = JSONValue.parse(text);
        return value != null ? JSONValue.toJSONString(value) : JSONValue.toJSONString(text);
    }

    public void setTrackingData(String trackingData)
    {
        this.trackingData = trackingData;
    }

    public void setSendToServer(boolean sendToServer)
    {
        this.sendToServer = sendToServer;
    }
}
