package com.quatevia.sharkfest.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The logged-in user, kept inside {@link ApplicationInformation} in the local store. Its fields
 * are the web service's user fields, each held as a string (user_id, user_authentication_token,
 * ...).
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> json = new HashMap<String, String>();

    /**
     * Returns the user's fields by name.
     *
     * @return the fields; never null.
     */
    public HashMap<String, String> getJson() {
        return json;
    }
}
