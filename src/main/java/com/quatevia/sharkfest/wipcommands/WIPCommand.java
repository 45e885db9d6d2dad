/*
 * Base for commands run as Runnables: a subclass gets its activity and an optional Cordova
 * callback through setters, fills the shared responseJSON map in run(), and sends it through the
 * callback as JSON text. It also offers helpers that read the logged-in user's authentication
 * token from the activity's application information, and a default edition that is loaded lazily
 * into a static field shared by every command. setFlipletActivity must be called before run(),
 * because the helpers and subclasses dereference flipletActivity.
 */
package com.quatevia.sharkfest.wipcommands;

import android.content.Context;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.datasources.remote.EditionJSON;
import com.quatevia.sharkfest.manager.ApplicationInformationManager;
import com.quatevia.sharkfest.model.ApplicationInformation;
import com.quatevia.sharkfest.model.Edition;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.json.simple.parser.JSONParser;

public abstract class WIPCommand implements Runnable{

    /**
     * Lower numbers mean higher priority: HIGH is 1 and LOW is 3.
     */
    public enum ExecutionPriority {

        LOW(3),
        MEDIUM(2),
        HIGH(1);

        final int priority;

        ExecutionPriority(int p) {
            priority = p;
        }

        public int getPriority() {
            return priority;
        }
    }


    /**
     * A command stays LOW unless setPriority is called.
     */
    private ExecutionPriority priority = ExecutionPriority.LOW;
    /**
     * Entries put here become the JSON response; when formatted, string values holding JSON
     * objects or arrays, and lists of them, are expanded into nested JSON.
     */
    final HashMap<String, Object> responseJSON = new HashMap<String, Object>();
    CallbackContext callback;

    /**
     * Static, so the default edition is parsed once and then reused by every command instance.
     */
    private static Edition defaultEdition;

    Context context;
    FlipletActivity flipletActivity;

    public CallbackContext getCallback() {
        return callback;
    }

    public void setCallback(CallbackContext callback) {
        this.callback = callback;
    }

    String getJSONResponseString() {
        return getJSONResponseString(true);
    }

    /**
     * With formatting on, arrays and objects stored as JSON text, alone or in a list, appear as
     * nested JSON. For example, {"downloads":"[\"a\"]"} becomes {"downloads":["a"]}; any other
     * string stays a string.
     */
    String getJSONResponseString(boolean doFormatting) {

        // The org.json constructor copies the map's entries, so replacing entries below leaves
        // responseJSON itself unchanged.
        JSONObject jsonResponseString = new JSONObject(responseJSON);

        if (doFormatting) {
            for (Map.Entry<String, Object> entry : responseJSON.entrySet()) {
                Object nested = toNestedJSON(entry.getValue());
                // This is an identity check: toNestedJSON returns the same object when it converts
                // nothing, so only converted values are written back.
                if (nested != entry.getValue()) {
                    try {
                        jsonResponseString.put(entry.getKey(), nested);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return jsonResponseString.toString();

        } else {
            return jsonResponseString.toString();
        }

    }

    /**
     * json-simple's strict parser tells JSON text from other strings; org.json then reads it, so
     * the keys keep their order.
     */
    private static Object toNestedJSON(Object value) {
        // Collections are converted element by element, so a list of JSON strings becomes an array
        // of nested objects; wrap turns the remaining plain values into values JSON can hold.
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<?>) value) {
                array.put(JSONObject.wrap(toNestedJSON(element)));
            }
            return array;
        }
        if (value instanceof String) {
            try {
                Object parsed = new JSONParser().parse((String) value);
                // Text that parses as a bare number, string or boolean stays the original string;
                // only objects and arrays are expanded, so "42" stays "42".
                if (parsed instanceof Map || parsed instanceof List) {
                    return new JSONTokener((String) value).nextValue();
                }
            } catch (Exception e) {
                // Not JSON text: the value stays a string.
            }
        }
        return value;
    }

    boolean verifyUserAuthenticated() {

        boolean isUserAuthenticated = false;

        // Without an application information manager, the user counts as not authenticated.
        if (flipletActivity.getApplicationInformationManager() != null) {

            ApplicationInformation applicationInformation = flipletActivity.getApplicationInformationManager().getApplicationInformation();

            // A user counts as authenticated when a logged-in user's JSON holds a non-null
            // user_authentication_token.
            if ((applicationInformation.getLoggedInUser() != null
                    && applicationInformation.getLoggedInUser().getJson().get("user_authentication_token") != null)
                    ) {
                isUserAuthenticated = true;
            }
        }

        return isUserAuthenticated;
    }

    /**
     * Returns that token, or null when there is no manager, no logged-in user or no token.
     */
    String getUserAuthenticationToken(){

        String userAuthenticationToken = null;

        ApplicationInformationManager applicationInformationManager = flipletActivity.getApplicationInformationManager();
        if (applicationInformationManager == null) {
            return userAuthenticationToken;
        }

        ApplicationInformation applicationInformation = applicationInformationManager.getApplicationInformation();
        if (applicationInformation.getLoggedInUser() != null && applicationInformation.getLoggedInUser().getJson().get("user_authentication_token") != null) {
            userAuthenticationToken = (String) applicationInformation.getLoggedInUser().getJson().get("user_authentication_token");
        }

        return userAuthenticationToken;

    }

    public void setFlipletActivity(FlipletActivity flipletActivity) {
        this.flipletActivity = flipletActivity;
        // The activity also serves as the Context, so once set, both fields refer to the same
        // object.
        setContext(flipletActivity);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public ExecutionPriority getPriority() {
        return priority;
    }

    public void setPriority(ExecutionPriority priority) {
        this.priority = priority;
    }


    public Edition loadDefaultEdition() {

        // The first call reads the "Default" JSON asset through the activity and keeps its first
        // edition; later calls return that cached edition, even when they come from another
        // activity.
        if (defaultEdition == null) {
            String defaultJsonString = flipletActivity.loadJSONFromAsset("Default");

            EditionJSON editionJSON = new EditionJSON();
            editionJSON.fromJSON(defaultJsonString);

            defaultEdition = (Edition) editionJSON.getEditions().get(0);
        }

        return defaultEdition;
    }

}
