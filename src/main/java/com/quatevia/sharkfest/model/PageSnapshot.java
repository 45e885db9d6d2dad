package com.quatevia.sharkfest.model;

import java.io.Serializable;

/**
 * Model for saving a pages snapshots.
 */
public class PageSnapshot implements Serializable {

    /**
     * Keep this value fixed so stored snapshots deserialize after class changes.
     */
    private static final long serialVersionUID = 1272658996707627766L;

    private String            landscapeFilename;
    private String            portraitFilename;
    /**
     * Null until set.
     */
    private String            url;

    /**
     * Returns the url.
     * 
     * @return the page`s url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the url.
     * 
     * @param url
     *            the page`s url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns the landscape snapshot.
     * 
     * @return the name of the image.
     */
    public String getLandscapeFilename() {
        return landscapeFilename;
    }

    /**
     * Sets the landscape snapshot.
     * 
     * @param landscapeFilename
     *            the name of the image.
     */
    public void setLandscapeFilename(String landscapeFilename) {
        this.landscapeFilename = landscapeFilename;
    }

    /**
     * Returns the portrait snapshot.
     * 
     * @return the name of the image.
     */
    public String getPortraitFilename() {
        return portraitFilename;
    }

    /**
     * Sets the portrait snapshot.
     * 
     * @param portraitFilename
     *            the name of the image.
     */
    public void setPortraitFilename(String portraitFilename) {
        this.portraitFilename = portraitFilename;
    }

    /**
     * Returns true if the landscape snapshot is available, false otherwise.
     * 
     * @return true if available, false otherwise.
     */
    public boolean isLandscapeAvailable() {
        return landscapeFilename != null;
    }

    /**
     * Returns true if the portrait snapshot is available, false otherwise.
     * 
     * @return true if available, false otherwise.
     */
    public boolean isPortraitAvailable() {
        return portraitFilename != null;
    }

}
