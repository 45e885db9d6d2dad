package com.quatevia.sharkfest.model;

import java.io.Serializable;

/**
 * Model to handle download edition JSON-responses.
 */
public class DownloadEditionURL implements Serializable {

    /**
     * Keep this value fixed so earlier serialized instances still deserialize.
     */
    private static final long serialVersionUID = 3095243432492413211L;
    /**
     * Null until set.
     */
    private String            editionURL;

    /**
     * Returns the edition URL.
     * 
     * @return the edition URL.
     */
    public String getEditionURL() {
        return editionURL;
    }

    /**
     * Sets the edition URL.
     * 
     * @param editionURL
     *            the edition URL.
     */
    public void setEditionURL(String editionURL) {
        this.editionURL = editionURL;
    }

}
