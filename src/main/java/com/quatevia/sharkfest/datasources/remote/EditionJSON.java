package com.quatevia.sharkfest.datasources.remote;

import android.content.Context;

import com.quatevia.sharkfest.FlipletActivity;
import com.quatevia.sharkfest.model.Edition;
import com.quatevia.sharkfest.wipcommands.AsyncCommandResponder;
import com.quatevia.sharkfest.wipcommands.WIPCommandLoginUser;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The class used to generate an Edition object from the JSON string
 * 
 */
public class EditionJSON implements JSONizable {

	// the application context
	private Context context;
	// array storing the edition entries
	private final ArrayList<Edition> editions;

	/**
	 * The class constructor
	 */
	public EditionJSON() {
		// create the array for storing the editions
		// each array entry holding an Edition object
		editions = new ArrayList<Edition>();
	}

	/**
	 * The class constructor
	 * 
	 * @param context
	 *            the application context
	 */
	public EditionJSON(Context context) {
		// set the application context
		this.context = context;
		// create the array for storing the editions
		// each array entry holding an Edition object
		editions = new ArrayList<Edition>();
	}

	/**
	 * Method to retrieve the parsed editions
	 * 
	 * @return the list of parsed editions
	 */
	public ArrayList<Edition> getEditions() {
		// The same list is returned and is never cleared, so repeated fromJSON calls on one
		// instance keep adding editions.
		return editions;
	}

	/**
	 * The method used to convert a JSON string into a Edition object
	 * 
	 * @param jsonString
	 *            JSON string to be transformed
	 */
	@Override
	public void fromJSON(String jsonString) {
		// try to extract the JSON details and instantiate the Edition object
		try {			
			// The top-level shape decides the path. An object carries one edition plus settings,
			// and an array carries a list of editions. Any other value adds nothing.
			JSONTokener editionJSONTokenizer = new JSONTokener(jsonString);
			
			// Let's first check if we have a JSON Object or a JSON Array
			//
			// A JSON array can hold JSON objects
			Object editionJSON = editionJSONTokenizer.nextValue();
			
			// A JSONObject indicates usual edition file
			if (editionJSON instanceof JSONObject) {
				// The object path casts the context to FlipletActivity, so it needs the Context
				// constructor with an activity. The no-argument constructor leaves context null.
				JSONObject jsonObj = (JSONObject) editionJSON;
				
				// setting default javascript
				((FlipletActivity) context).setDefaultJS(jsonObj);
				
				// Only the values "internal" and "external" change the mode; any other value is
				// ignored.
				if (jsonObj.has("application_mode")) {
					if (jsonObj.get("application_mode").equals("internal")
							|| jsonObj.get("application_mode").equals("external")) {
						((FlipletActivity) context).setApplicationMode(String
								.valueOf(jsonObj.get("application_mode")));
					}
				}
				// Login runs only when the value is an object holding both username and password.
				// Otherwise the edition is still parsed, with no login.
				if (jsonObj.has("authentication") && jsonObj.get("authentication") instanceof JSONObject) {
					JSONObject authenticationJson = jsonObj
							.getJSONObject("authentication");
					// Both responders count this latch down, so the wait ends on either outcome.
					final CountDownLatch authenticationSignal = new CountDownLatch(
							1);
					if (authenticationJson.has("username")
							&& authenticationJson.has("password")) {
						String email = authenticationJson
								.getString("username");
						String password = authenticationJson
								.getString("password");
						WIPCommandLoginUser wipCommandLoginUser = new WIPCommandLoginUser();
						wipCommandLoginUser
								.setFlipletActivity((FlipletActivity) context);

						wipCommandLoginUser.setEmail(email);
						wipCommandLoginUser.setPassword(password);

						LoginCallbackContext loginCallbackContext = new LoginCallbackContext(
								FlipletActivity.getEngine().getCordovaWebView());
						AsyncCommandResponder successResponder = new AsyncCommandResponder() {
							@Override
							public Object call() throws Exception {
								authenticationSignal.countDown();
								return false;
							}
						};

						AsyncCommandResponder errorResponder = new AsyncCommandResponder() {
							@Override
							public Object call() throws Exception {
								authenticationSignal.countDown();
								return false;
							}
						};

						loginCallbackContext
								.setSuccessCallbackResponder(successResponder);
						loginCallbackContext
								.setErrorCallbackResponder(errorResponder);

						wipCommandLoginUser.setCallback(loginCallbackContext);

						wipCommandLoginUser.run();
						// wait until the login finishes, successfully or not
						try {
							// This blocks the calling thread, with no timeout, until a login
							// callback fires, so the edition is added only after the login attempt
							// ends. An interrupt ends the wait early and parsing continues.
							authenticationSignal.await();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// A missing or non-object "edition" throws here, and the catch below leaves
					// the list unchanged for this call.
					editions.add(transformToEditionObject(jsonObj
							.getJSONObject("edition")));
				} else {
					editions.add(transformToEditionObject(jsonObj
							.getJSONObject("edition")));
				}
			}
			
			// A JSONArray indicates the api call which retrieves more editions
			if (editionJSON instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) editionJSON;
				// An element that fails getJSONObject stops the loop, and the editions already
				// added stay in the list.
				for (int i = 0; i < jsonArray.length(); i++) {
					editions.add(transformToEditionObject(jsonArray
							.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			// in case of errors output the stack
			e.printStackTrace();
		}
	}

	/**
	 * The required fields are read first. A missing or mistyped one throws and is printed, and the
	 * partly filled Edition is still returned with the later fields at their defaults.
	 */
	private Edition transformToEditionObject(JSONObject editionJsonObject) {
		Edition edition = new Edition();
		try {
			edition.setEditionCoverImage(editionJsonObject
					.getString("edition_cover_image"));
			edition.setEditionId(editionJsonObject.getInt("edition_id"));
			edition.setEditionSummary(editionJsonObject
					.getString("edition_summary"));
			edition.setEditionTitle(editionJsonObject
					.getString("edition_title"));
			edition.setEditionOrientation(editionJsonObject
					.getInt("edition_orientation"));
			edition.setEditionInternalPublic(editionJsonObject
					.getInt("edition_internal_public"));
			edition.setEditionInternalTimePublic(editionJsonObject
					.getLong("edition_internal_time_public"));		
			// org.json's getString returns the text "null" for a JSON null, so a null version
			// becomes 0 instead of failing in getInt.
			if (editionJsonObject.getString("edition_internal_version")
					.equals("null")) {
				edition.setEditionInternalVersion(0);
			} else {
				edition.setEditionInternalVersion(editionJsonObject
						.getInt("edition_internal_version"));
			}
			edition.setEditionInternalForceUpdate(editionJsonObject
					.getInt("edition_internal_force_update"));
			edition.setEditionExternalPublic(editionJsonObject
					.getInt("edition_external_public"));
			edition.setEditionExternalTimePublic(editionJsonObject
					.getLong("edition_external_time_public"));
			edition.setEditionExternalVersion(editionJsonObject
					.getInt("edition_external_version"));
			edition.setEditionExternalForceUpdate(editionJsonObject
					.getInt("edition_external_force_update"));
			// The remaining fields are optional and are set only when present.
			if (editionJsonObject.has("edition_product_ids")) {
				ArrayList<String> editionProductIds = new ArrayList<String>();
				JSONArray productIdsJSONArray = editionJsonObject
						.getJSONArray("edition_product_ids");
				for (int i = 0; i < productIdsJSONArray.length(); i++) {
					editionProductIds.add(productIdsJSONArray.getString(i));
				}
				String[] editionProductIdsArray = editionProductIds
						.toArray(new String[editionProductIds.size()]);
				edition.setEditionProductIds(editionProductIdsArray);
			}
			
			if (editionJsonObject.has("edition_application_id")) {
				edition.setEditionAppId(editionJsonObject
						.getInt("edition_application_id"));
			}
			
			if (editionJsonObject.has("edition_name")) {
				edition.setEditionName(editionJsonObject
						.getString("edition_name"));
			}
			
			// The same null-to-0 rule applies: {"edition_internal_size": null} gives size 0, and
			// {"edition_internal_size": 1024} gives 1024.
			if (editionJsonObject.has("edition_internal_size")) {			
				if (editionJsonObject.getString("edition_internal_size")
						.equals("null")) {
					edition.setEditionInternalSize(0);
				} else {
					edition.setEditionInternalSize(editionJsonObject
							.getInt("edition_internal_size"));
				}
			}
			
			if (editionJsonObject.has("edition_external_size")) {
				if (editionJsonObject.getString("edition_external_size")
						.equals("null")) {
					edition.setEditionExternalSize(0);
				} else {
					edition.setEditionExternalSize(editionJsonObject
							.getInt("edition_external_size"));
				}
			}
			if (editionJsonObject.has("edition_version")) {
				if (editionJsonObject.getString("edition_version")
						.equals("null")) {
					edition.setEditionVersion(0);
				} else {
					edition.setEditionVersion(editionJsonObject
							.getInt("edition_version"));
				}
			}
			if (editionJsonObject.has("edition_time_public")) {
				if (editionJsonObject.getString("edition_time_public")
						.equals("null")) {
					edition.setEditionTimePublic(0);
				} else {
					edition.setEditionTimePublic(editionJsonObject
							.getInt("edition_time_public"));
				}
			}
			if (editionJsonObject.has("edition_is_default")) {
				if (editionJsonObject.getString("edition_is_default")
						.equals("null")) {
					edition.setEditionIsDefault(0);
				} else {
					edition.setEditionIsDefault(editionJsonObject
							.getInt("edition_is_default"));
				}
			}
			// in case we have the extra details inserted into the
			// json
			if (editionJsonObject.has("application_name")) {
				edition.setApplicationName(editionJsonObject
						.getString("application_name"));
			}
			if (editionJsonObject.has("application_external")) {
				if (editionJsonObject.getString("application_external").equals(
						"null")) {
					edition.setApplicationExternal(0);
				} else {
					edition.setApplicationExternal(editionJsonObject
							.getInt("application_external"));
				}
			}
		} catch (JSONException jsonExp) {
			jsonExp.printStackTrace();
		}

		return edition;
	}

	/**
	 * Method to convert an object into JSON string
	 * 
	 * @param object
	 *            the object to be converted to JSON
	 */
	@Override
	public String toJSON(Object object) {
		// create the JSON string
		String jsonString = null;
		// use a try catch statement as errors may occur during JSON creation
		try {
			// in case we have a list of edition objects
			if (object instanceof ArrayList<?>) {

				// A list becomes a JSON array of edition maps, and any other object is cast to
				// Edition.
				@SuppressWarnings("unchecked")
				ArrayList<Edition> editions = (ArrayList<Edition>) object;
				JSONArray jsonArray = new JSONArray();

				for (Edition edition : editions) {
					// create an array entry using the Edition map
					JSONObject jsonObject = new JSONObject(
							edition.getEditionMap());
					jsonArray.put(jsonObject);
				}

				// update the JSON string
				jsonString = jsonArray.toString();
			} else {
				// create the JSON object using the edition map
				JSONObject jsonObject = new JSONObject(
						((Edition) object).getEditionMap());
				jsonString = jsonObject.toString();
			}
		} catch (Exception je) {
			// Any failure, including a cast of an object that is not an Edition, leaves the result
			// null.
			je.printStackTrace();
		}

		return jsonString;
	}

	/**
	 * Callback handed to the login command. Success and error each forward to their responder, a
	 * missing responder makes that callback do nothing, and a responder's exception is printed
	 * instead of thrown.
	 */
	private class LoginCallbackContext extends CallbackContext {

		private AsyncCommandResponder successCallbackResponder;
		private AsyncCommandResponder errorCallbackResponder;

		public LoginCallbackContext(CordovaWebView webView) {
			super("login", webView);
		}

		@Override
		public void success(String message) {
			if (successCallbackResponder != null) {
				try {
					successCallbackResponder.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void error(String message) {
			if (errorCallbackResponder != null) {
				try {
					errorCallbackResponder.call();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void setSuccessCallbackResponder(
				AsyncCommandResponder successCallbackResponder) {
			this.successCallbackResponder = successCallbackResponder;
		}

		public void setErrorCallbackResponder(
				AsyncCommandResponder errorCallbackResponder) {
			this.errorCallbackResponder = errorCallbackResponder;
		}
	}

}
