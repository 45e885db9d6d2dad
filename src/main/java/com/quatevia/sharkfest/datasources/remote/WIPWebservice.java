/*
 * Wraps a remote web service for the app: each public action builds a form of name/value pairs,
 * sends it through FlipletHTTPClient and blocks until the request ends. setContext must run first,
 * because it reads the stored application information through the FlipletActivity to fix the base
 * endpoint, and every action joins that endpoint with a path taken from string resources. toServer
 * is the shared path for all actions. It gathers the response bytes into the caller's
 * StringBuilder, waits on a latch until one of two internal callbacks fires, then calls the
 * caller's success or error responder. The schema and WS_URL fields are only stored and returned
 * here.
 */
package com.quatevia.sharkfest.datasources.remote;

import android.content.Context;
import android.util.Pair;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.GlobalApplicationVariables;
import com.quatevia.sharkfest.R;
import com.quatevia.sharkfest.http.FlipletHTTPClient;
import com.quatevia.sharkfest.model.ApplicationInformation;
import com.quatevia.sharkfest.util.SHA1;
import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WIPWebservice {

    //SERVICE ENDPOINTS
    private final String SCHEMA_PRODUCTION = "RELEASE";
    /**
     * Starts as "RELEASE" and changes only through setCurrentSchema, which accepts just the five
     * names listed there.
     */
    private String SCHEMA_CURRENT = SCHEMA_PRODUCTION;
    //WS url without schema
    private String WS_URL = "studio.appbuilder.example";
    /**
     * Base prefix for every action URL. setContext and setWSEndpoint set it, and close resets it
     * to null, so an action run after close builds a URL starting with "null".
     */
    private String webServiceEndPoint;

    /**
     * Nothing in this class sets this flag to true, and close resets it to false. It only decides
     * which endpoint getWSEndpoint returns.
     */
    private boolean isLocalWebServiceEnabled = false;

    private Context context;

    /**
     * Shared between toServer and its two callbacks: a callback writes it before releasing the
     * latch, and toServer reads it after the wait.
     */
    private boolean isSuccessResponse = true;

    public WIPWebservice() { }

    /**
     * The context must be a FlipletActivity, or the cast throws ClassCastException.
     */
    public void setContext(Context ctx) {
        context = ctx;

        ApplicationInformation applicationInformation = ((FlipletActivity) context).getApplicationInformationManager().getApplicationInformation();
        webServiceEndPoint = applicationInformation.getWebserviceEndpoint().contains("://") ? applicationInformation.getWebserviceEndpoint() : "https://" + applicationInformation.getWebserviceEndpoint();
    }

    /**
     * Needs setContext to have run, because it casts the stored context. It also turns off the
     * local flag in the stored information before saving it.
     */
    public void setWSEndpoint(String url) {
        ApplicationInformation applicationInformation = ((FlipletActivity) context).getApplicationInformationManager().getApplicationInformation();
        applicationInformation.setLocalWebServiceEnabled(false);
        applicationInformation.setWebserviceEndpoint(url);
        ((FlipletActivity) context).getApplicationInformationManager().setApplicationInformation(applicationInformation);

        // Unlike setContext, this adds no scheme, so the url is used exactly as passed.
        webServiceEndPoint = url;
    }

    public String getWSEndpoint() {
        return (isLocalWebServiceEnabled) ? "http://" + context.getString(R.string.download_web_server_name) + ":" + context.getResources().getInteger(R.integer.download_web_server_port)
                : webServiceEndPoint;
    }

    public boolean isLocalWebServiceEnabled() {
        return isLocalWebServiceEnabled;
    }

    /**
     * Once this has run, setContext must be called again before any action, since the actions read
     * their URI strings from the context.
     */
    public void close() {
        webServiceEndPoint = null;
        isLocalWebServiceEnabled = false;
        context = null;
    }

    public String getCurrentSchema() {
        return SCHEMA_CURRENT;
    }

    /**
     * Only exact, case-sensitive matches of LOCAL, TEST, STAGING, CUSTOM or RELEASE change the
     * schema. Any other value, such as "release", leaves the current schema as it was.
     */
    public void setCurrentSchema(String schema) {

        String SCHEMA_LOCAL = "LOCAL";
        String SCHEMA_TEST = "TEST";
        String SCHEMA_STAGING = "STAGING";
        String SCHEMA_CUSTOM = "CUSTOM";

        if (schema.equals(SCHEMA_CUSTOM)) {
            SCHEMA_CURRENT = SCHEMA_CUSTOM;
        } else if (schema.equals(SCHEMA_LOCAL)) {
            SCHEMA_CURRENT = SCHEMA_LOCAL;
        } else if (schema.equals(SCHEMA_PRODUCTION)) {
            SCHEMA_CURRENT = SCHEMA_PRODUCTION;
        } else if (schema.equals(SCHEMA_STAGING)) {
            SCHEMA_CURRENT = SCHEMA_STAGING;
        } else if (schema.equals(SCHEMA_TEST)) {
            SCHEMA_CURRENT = SCHEMA_TEST;
        }
    }

    public void setWSUrl(String new_WS_URL) {
        WS_URL = new_WS_URL;
    }

    public String getWSUrl() {
        return WS_URL;
    }

    // Blocks until the request has completed or failed, then calls the matching responder.
    private void toServer(String url, List<Pair<String, String>> nameValuePairs, final StringBuilder result, final AsyncCommandResponder requestCompleteResponder, final AsyncCommandResponder requestErrorResponder) {
        // A new client is made for each request, so no connection state is kept between actions.
        FlipletHTTPClient httpClient = new FlipletHTTPClient();
        httpClient.setContext(context);

        // Response bytes are collected and appended to the caller's result, decoded as UTF-8 in
        // one piece, when the client closes the stream. Nothing is cleared first, so anything
        // already in result stays in front.
        OutputStream outputStream = new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                result.append(new String(toByteArray(), "UTF-8"));
            }
        };

        // A count of one means the first callback to fire releases the wait. A callback that fires
        // later has no effect on the latch.
        final CountDownLatch requestCompleteSignal = new CountDownLatch(1);

        AsyncCommandResponder requestCompletedCallback = new AsyncCommandResponder() {
            @Override
            public Object call() throws Exception {
                // This is set before countDown, and CountDownLatch makes writes made before
                // countDown visible to the thread that returns from await, so the check that
                // follows sees this value.
                isSuccessResponse = true;
                requestCompleteSignal.countDown();

                return true;
            }
        };

        AsyncCommandResponder requestErrorCallback = new AsyncCommandResponder() {
            @Override
            public Object call() throws Exception {
                isSuccessResponse = false;
                requestCompleteSignal.countDown();

                return true;
            }
        };

        httpClient.execute(url, null, requestCompletedCallback, requestErrorCallback, outputStream, nameValuePairs);

        // If the wait is interrupted or the success responder throws, the catch block calls the
        // error responder. In that case the caller can see both responders run.
        try {
            requestCompleteSignal.await();

            // The caller's responders run on the thread that called toServer, not on the thread
            // where the client fired its callback.
            if (isSuccessResponse) {
                requestCompleteResponder.call();
            } else {
                requestErrorResponder.call();
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                requestErrorResponder.call();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    //WIP ACTIONS
    public void userLogin(String email, String password, final StringBuilder result, final AsyncCommandResponder requestCompleteResponder, final AsyncCommandResponder requestErrorResponder) {

        String uri = context.getString(R.string.user_login_uri);

        String url = webServiceEndPoint + uri;

        // The pairs are kept in insertion order, so the fields are sent in the order they are
        // added below.
        List<Pair<String, String>> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new Pair<>("email", email));
        nameValuePairs.add(new Pair<>("password", password));
        nameValuePairs.add(new Pair<>("global_application_id", GlobalApplicationVariables.GLOBAL_APPLICATION_ID));
        nameValuePairs.add(new Pair<>("unique_device_id", GlobalApplicationVariables.UNIQUE_DEVICE_ID));
        nameValuePairs.add(new Pair<>("device_name", GlobalApplicationVariables.DEVICE_NAME));
        nameValuePairs.add(new Pair<>("device_model", GlobalApplicationVariables.DEVICE_MODEL));
        // Numeric device values become strings through "" +. For example, a width of 1080 is sent
        // as "1080".
        nameValuePairs.add(new Pair<>("display_width", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_WIDTH));
        nameValuePairs.add(new Pair<>("display_height", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_HEIGHT));
        nameValuePairs.add(new Pair<>("pixel_ratio", "" + GlobalApplicationVariables.DEVICE_DENSITY));
        nameValuePairs.add(new Pair<>("system_name", GlobalApplicationVariables.SYSTEM_NAME));
        nameValuePairs.add(new Pair<>("system_version", GlobalApplicationVariables.SYSTEM_VERSION));
        nameValuePairs.add(new Pair<>("app_version", GlobalApplicationVariables.APP_VERSION));

        // This call returns only after the request has finished and one responder has run.
        toServer(url, nameValuePairs, result, requestCompleteResponder, requestErrorResponder);
    }

    /**
     * Sends the same device fields as userLogin, with the authentication token in place of email
     * and password.
     */
    public void validateAuthenticationToken(String authentication_token, final StringBuilder result, final AsyncCommandResponder requestCompleteResponder, final AsyncCommandResponder requestErrorResponder) {

        String uri = context.getString(R.string.validate_authentication_token_uri);

        String url = webServiceEndPoint + uri;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new Pair<>("authentication_token", authentication_token));
        nameValuePairs.add(new Pair<>("global_application_id", GlobalApplicationVariables.GLOBAL_APPLICATION_ID));
        nameValuePairs.add(new Pair<>("unique_device_id", GlobalApplicationVariables.UNIQUE_DEVICE_ID));
        nameValuePairs.add(new Pair<>("device_name", GlobalApplicationVariables.DEVICE_NAME));
        nameValuePairs.add(new Pair<>("device_model", GlobalApplicationVariables.DEVICE_MODEL));
        nameValuePairs.add(new Pair<>("display_width", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_WIDTH));
        nameValuePairs.add(new Pair<>("display_height", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_HEIGHT));
        nameValuePairs.add(new Pair<>("pixel_ratio", "" + GlobalApplicationVariables.DEVICE_DENSITY));
        nameValuePairs.add(new Pair<>("system_name", GlobalApplicationVariables.SYSTEM_NAME));
        nameValuePairs.add(new Pair<>("system_version", GlobalApplicationVariables.SYSTEM_VERSION));
        nameValuePairs.add(new Pair<>("app_version", GlobalApplicationVariables.APP_VERSION));

        toServer(url, nameValuePairs, result, requestCompleteResponder, requestErrorResponder);
    }

    /**
     * Sends the same fields as validateAuthenticationToken, changing only the resource path.
     */
    public void getAvailableEditions(String authentication_token, final StringBuilder result, final AsyncCommandResponder requestCompleteResponder, final AsyncCommandResponder requestErrorResponder) {

        String uri = context.getString(R.string.get_available_editions_uri);

        String url = webServiceEndPoint + uri;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new Pair<>("authentication_token", authentication_token));
        nameValuePairs.add(new Pair<>("global_application_id", GlobalApplicationVariables.GLOBAL_APPLICATION_ID));
        nameValuePairs.add(new Pair<>("unique_device_id", GlobalApplicationVariables.UNIQUE_DEVICE_ID));
        nameValuePairs.add(new Pair<>("device_name", GlobalApplicationVariables.DEVICE_NAME));
        nameValuePairs.add(new Pair<>("device_model", GlobalApplicationVariables.DEVICE_MODEL));
        nameValuePairs.add(new Pair<>("display_width", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_WIDTH));
        nameValuePairs.add(new Pair<>("display_height", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_HEIGHT));
        nameValuePairs.add(new Pair<>("pixel_ratio", "" + GlobalApplicationVariables.DEVICE_DENSITY));
        nameValuePairs.add(new Pair<>("system_name", GlobalApplicationVariables.SYSTEM_NAME));
        nameValuePairs.add(new Pair<>("system_version", GlobalApplicationVariables.SYSTEM_VERSION));
        nameValuePairs.add(new Pair<>("app_version", GlobalApplicationVariables.APP_VERSION));

        toServer(url, nameValuePairs, result, requestCompleteResponder, requestErrorResponder);
    }

    /**
     * Like getAvailableEditions, but the edition id and mode come straight after the token.
     */
    public void downloadEdition(String authentication_token, String edition_id, String mode, final StringBuilder result, final AsyncCommandResponder requestCompleteResponder, final AsyncCommandResponder requestErrorResponder) {

        String uri = context.getString(R.string.download_edition_uri);

        String url = webServiceEndPoint + uri;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new Pair<>("authentication_token", authentication_token));
        nameValuePairs.add(new Pair<>("edition_id", edition_id));
        nameValuePairs.add(new Pair<>("mode", mode));
        nameValuePairs.add(new Pair<>("global_application_id", GlobalApplicationVariables.GLOBAL_APPLICATION_ID));
        nameValuePairs.add(new Pair<>("unique_device_id", GlobalApplicationVariables.UNIQUE_DEVICE_ID));
        nameValuePairs.add(new Pair<>("device_name", GlobalApplicationVariables.DEVICE_NAME));
        nameValuePairs.add(new Pair<>("device_model", GlobalApplicationVariables.DEVICE_MODEL));
        nameValuePairs.add(new Pair<>("display_width", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_WIDTH));
        nameValuePairs.add(new Pair<>("display_height", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_HEIGHT));
        nameValuePairs.add(new Pair<>("pixel_ratio", "" + GlobalApplicationVariables.DEVICE_DENSITY));
        nameValuePairs.add(new Pair<>("system_name", GlobalApplicationVariables.SYSTEM_NAME));
        nameValuePairs.add(new Pair<>("system_version", GlobalApplicationVariables.SYSTEM_VERSION));
        nameValuePairs.add(new Pair<>("app_version", GlobalApplicationVariables.APP_VERSION));

        toServer(url, nameValuePairs, result, requestCompleteResponder, requestErrorResponder);
    }

    /**
     * Unlike the other actions, the tracking hash is placed between device_model and
     * display_width.
     */
    public void storeTrackingData(String authentication_token, String tracking_data, final StringBuilder result, final AsyncCommandResponder requestCompleteResponder, final AsyncCommandResponder requestErrorResponder) {

        String uri = context.getString(R.string.store_tracking_data_uri);

        String url = webServiceEndPoint + uri;

        List<Pair<String, String>> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new Pair<>("authentication_token", authentication_token));
        nameValuePairs.add(new Pair<>("tracking_data", tracking_data));
        nameValuePairs.add(new Pair<>("global_application_id", GlobalApplicationVariables.GLOBAL_APPLICATION_ID));
        nameValuePairs.add(new Pair<>("unique_device_id", GlobalApplicationVariables.UNIQUE_DEVICE_ID));
        nameValuePairs.add(new Pair<>("device_name", GlobalApplicationVariables.DEVICE_NAME));
        nameValuePairs.add(new Pair<>("device_model", GlobalApplicationVariables.DEVICE_MODEL));

        try {
            // tracking_data must be a JSON object. A JSON array or other value fails the cast with
            // ClassCastException, which is not caught here, so the method ends before any request
            // is sent.
            JSONObject tracking_data_hash = (JSONObject) (new JSONParser()).parse(tracking_data);
            // Only the action_time value is hashed. String.valueOf turns it into text first: an
            // action_time of 1500 hashes "1500", and a missing key hashes the text "null".
            nameValuePairs.add(new Pair<>("tracking_hash", SHA1.SHA1(String.valueOf(tracking_data_hash.get("action_time")))));
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        nameValuePairs.add(new Pair<>("display_width", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_WIDTH));
        nameValuePairs.add(new Pair<>("display_height", "" + GlobalApplicationVariables.DEVICE_RESOLUTION_HEIGHT));
        nameValuePairs.add(new Pair<>("pixel_ratio", "" + GlobalApplicationVariables.DEVICE_DENSITY));
        nameValuePairs.add(new Pair<>("system_name", GlobalApplicationVariables.SYSTEM_NAME));
        nameValuePairs.add(new Pair<>("system_version", GlobalApplicationVariables.SYSTEM_VERSION));
        nameValuePairs.add(new Pair<>("app_version", GlobalApplicationVariables.APP_VERSION));

        toServer(url, nameValuePairs, result, requestCompleteResponder, requestErrorResponder);
    }
}
