package com.quatevia.sharkfest.model;

import java.io.Serializable;

/**
 * A StoreTrackingDataResult is the response message of a webservice call for storing tracking data.
 */
public class StoreTrackingDataResult implements Serializable {

    /**
     * Keep this value fixed so earlier serialized results still deserialize.
     */
    private static final long serialVersionUID = -2595525672307716788L;
    /**
     * Defaults to false, so a result whose flag was never set reads as not stored.
     */
    private boolean           isStored;

    /**
     * Checks if data is stored.
     * 
     * @return true if the data is stored.
     */
    public boolean isStored() {
        return isStored;
    }

    /**
     * Sets status of stored data.
     * 
     * @param isStored
     *            if true, the data is properly stored.
     */
    public void setStored(boolean isStored) {
        this.isStored = isStored;
    }

}
