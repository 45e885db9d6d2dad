package com.quatevia.sharkfest.model;

import android.os.Build;

import java.io.Serializable;

/**
 * Application information which should be stored within this Model.
 */
public class ApplicationInformation implements Serializable {

    /**
     * Keep this value fixed; changing it makes previously serialized instances fail to
     * deserialize.
     */
    private static final long serialVersionUID = -3144844080604192016L;
    /**
     * User must be Serializable too, or serializing this object throws NotSerializableException
     * while a user is set.
     */
    private User              loggedInUser;
    private String            webserviceEndpoint;
    /**
     * Defaults to false until set.
     */
    private boolean           localWebServiceEnabled;
    private String            installationId;
    private int               apiVersion;

    /**
     * Returns the logged in user.
     * 
     * @return the {@link User}.
     */
    public User getLoggedInUser() {
        return loggedInUser;
    }

    /**
     * Sets the logged in user.
     * 
     * @param loggedInUser
     *            the user.
     */
    public void setLoggedInUser(final User loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    /**
     * Returns the webservice endpoint URL.
     * 
     * @return the endpoint.
     */
    public String getWebserviceEndpoint() {
        return webserviceEndpoint;
    }

    /**
     * Sets the webservice endpoint URL.
     * 
     * @param webserviceEndpoint
     *            the endpoint.
     */
    public void setWebserviceEndpoint(String webserviceEndpoint) {
        this.webserviceEndpoint = webserviceEndpoint;
    }

    /**
     * Returns true if local webservice is enabled, false otherwise.
     * 
     * @return true if enabled, false otherwise.
     */
    public boolean isLocalWebServiceEnabled() {
        return localWebServiceEnabled;
    }

    /**
     * 
     * Sets that the local webservice is enabled.
     * 
     */
    public void setLocalWebServiceEnabled(boolean localWebServiceEnabled) {
        this.localWebServiceEnabled = localWebServiceEnabled;
    }

    /**
     * Returns the id of the installation.
     * 
     * @return installation key.
     */
    public String getInstallationId() {
        return installationId;
    }

    /**
     * Sets the id of the installation to be able to identify it through the webservice.
     * 
     * @param installationId
     *            the key.
     */
    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }

    /**
     * Returns the api version.
     * 
     * @return api version.
     */
    public int getApiVersion() {
        // Returns 0 until setApiVersion has been called.
        return apiVersion;
    }

    /**
     * Sets the api version.
     * 
     */
    public void setApiVersion() {
        this.apiVersion = Build.VERSION.SDK_INT;
    }
}
