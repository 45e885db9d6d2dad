package com.quatevia.sharkfest.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Edition Model.
 */
public class Edition implements Serializable {

    /**
     * Keep this value fixed; changing it makes earlier serialized editions unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * An Integer, so it can be null, and getEditionMap then stores null under "edition_id".
     */
    private Integer editionId;
    private String editionName;
    private String editionTitle;
    private String editionSummary;
    private int editionInternalVersion;
    private int editionInternalForceUpdate;
    private long editionInternalTimePublic;
    /**
     * editionInternalPublic, editionExternalPublic and editionExternalVersion have no getters and
     * are read only through getEditionMap.
     */
    private int editionInternalPublic;
    private int editionExternalPublic;
    private int editionExternalVersion;
    private int editionExternalForceUpdate;
    private long editionExternalTimePublic;
    /**
     * A primitive int, so getEditionAppId never returns null and returns 0 until set.
     */
    private int editionAppId;
    private String applicationName;
    private int applicationExternal;
    private String editionCoverImage;
    private int editionOrientation;
    /**
     * An int, while the internal and external public times are longs, so map consumers get an
     * Integer here and a Long there.
     */
    private int editionTimePublic;
    private int editionIsDefault;
    /**
     * The array is stored and returned by reference, so changes made by the caller show up in this
     * edition.
     */
    private String[] editionProductIds;
    /**
     * local and subscribed default to false.
     */
    private boolean local;
    private boolean subscribed;

    private int editionInternalSize;
    private int editionExternalSize;
    private int editionVersion;

    /**
     * Returns the edition id.
     * 
     * @return the edition id.
     */
    public Integer getEditionId() {
        return editionId;
    }

    /**
     * Sets the edition id.
     * 
     * @param editionId
     *            the edition id to set.
     */
    public void setEditionId(final Integer editionId) {
        this.editionId = editionId;
    }

    /**
     * Returns the edition summary.
     * 
     * @return the edition summary.
     */
    public String getEditionSummary() {
        return editionSummary;
    }

    /**
     * Sets the edition summary.
     * 
     * @param editionSummary
     *            the edition summary to set.
     */
    public void setEditionSummary(final String editionSummary) {
        this.editionSummary = editionSummary;
    }

    /**
     * Returns the edition internal version.
     * 
     * @return the edition internal version.
     */
    public int getEditionInternalVersion() {
        return editionInternalVersion;
    }

    /**
     * Sets the edition application id which the edition is listed.
     * 
     * @param editionAppId
     *            the id of the application.
     */
    public void setEditionAppId(final Integer editionAppId) {
        this.editionAppId = editionAppId;
    }

    /**
     * Sets the edition internal version.
     * 
     * @param editionInternalVersion
     *            the internal version to set.
     */
    public void setEditionInternalVersion(final int editionInternalVersion) {
        this.editionInternalVersion = editionInternalVersion;
    }

    /**
     * Sets the edition external version.
     * 
     * @param editionExternalVersion
     *            the external version to set.
     */
    public void setEditionExternalVersion(final int editionExternalVersion) {
        this.editionExternalVersion = editionExternalVersion;
    }

    /**
     * Returns the edition internal force update status.
     * 
     * @return the edition internal force update status.
     */
    public int getEditionInternalForceUpdate() {
        return editionInternalForceUpdate;
    }

    /**
     * Sets the edition internal force update.
     * 
     * @param editionInternalForceUpdate
     *            the internal force update to set.
     */
    public void setEditionInternalForceUpdate(final int editionInternalForceUpdate) {
        this.editionInternalForceUpdate = editionInternalForceUpdate;
    }

    /**
     * Returns the edition's internal public/private time.
     * 
     * @return the edition's internal time of public/private.
     */
    public long getEditionInternalTimePublic() {
        return editionInternalTimePublic;
    }

    /**
     * Sets the edition's internal public/private time.
     * 
     * @param editionInternalTimePublic
     *            the internal time public to set.
     */
    public void setEditionInternalTimePublic(final long editionInternalTimePublic) {
        this.editionInternalTimePublic = editionInternalTimePublic;
    }

    /**
     * Sets the edition's internal public/private status.
     * 
     * @param editionInternalPublic
     *            the internal public status to set.
     */
    public void setEditionInternalPublic(final int editionInternalPublic) {
        this.editionInternalPublic = editionInternalPublic;
    }

    /**
     * Sets the edition's external public/private status.
     * 
     * @param editionExternalPublic
     *            the external public status to set.
     */
    public void setEditionExternalPublic(final int editionExternalPublic) {
        this.editionExternalPublic = editionExternalPublic;
    }

    /**
     * Returns the edition force update.
     * 
     * @return the force update status.
     */
    public int getEditionExternalForceUpdate() {
        return editionExternalForceUpdate;
    }

    /**
     * Sets the edition external force update.
     * 
     * @param editionExternalForceUpdate
     *            the external force update to set.
     */
    public void setEditionExternalForceUpdate(final int editionExternalForceUpdate) {
        this.editionExternalForceUpdate = editionExternalForceUpdate;
    }

    /**
     * Returns the edition's external public/private time.
     * 
     * @return the external public/private time.
     */
    public long getEditionExternalTimePublic() {
        return editionExternalTimePublic;
    }

    /**
     * Sets the edition's external public/private time.
     * 
     * @param editionExternalTimePublic
     *            the external time public to set.
     */
    public void setEditionExternalTimePublic(final long editionExternalTimePublic) {
        this.editionExternalTimePublic = editionExternalTimePublic;
    }

    /**
     * Returns the edition title.
     * 
     * @return the edition title.
     */
    public String getEditionTitle() {
        return editionTitle;
    }

    /**
     * Sets the edition title.
     * 
     * @param editionTitle
     *            the edition title to set.
     */
    public void setEditionTitle(final String editionTitle) {
        this.editionTitle = editionTitle;
    }

    /**
     * Returns the edition cover image.
     * 
     * @return the edition cover image.
     */
    public String getEditionCoverImage() {
        return editionCoverImage;
    }

    /**
     * Sets the edition cover image.
     * 
     * @param editionCoverImage
     *            the edition cover image to set.
     */
    public void setEditionCoverImage(final String editionCoverImage) {
        this.editionCoverImage = editionCoverImage;
    }

    /**
     * Returns the edition product ids.
     * 
     * @return the edition product id.
     */
    public String[] getEditionProductIds() {
        return editionProductIds;
    }

    /**
     * Sets the edition product ids.
     * 
     * @param editionProductIds
     *            the edition product ids to set.
     */
    public void setEditionProductIds(final String[] editionProductIds) {
        this.editionProductIds = editionProductIds;
    }

    /**
     * Returns true if local edition, false otherwise.
     * 
     * @return local status.
     */
    public boolean isLocal() {
        return local;
    }

    /**
     * Marks an edition as local.
     * 
     * @param local
     *            true if local, false otherwise.
     */
    public void setLocal(final boolean local) {
        this.local = local;
    }

    /**
     * Returns true if subscribed, false otherwise.
     * 
     * @return subscription status.
     */
    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Marks an edition as subscribed.
     * 
     * @param subscribed
     *            true if subscribed, false otherwise.
     */
    public void setSubscribed(final boolean subscribed) {
        this.subscribed = subscribed;
    }

    /**
     * Returns the edition orientation id.
     * 
     * @return the edition orientation id.
     */
    public int getEditionOrientation() {
        return editionOrientation;
    }

    /**
     * Sets the edition orientation id.
     * 
     * @param editionOrientation
     *            the edition orientation id to set.
     */
    public void setEditionOrientation(final int editionOrientation) {
        this.editionOrientation = editionOrientation;
    }

    /**
     * Returns the edition application id.
     * 
     * @return the edition application id.
     */
    public Integer getEditionAppId() {
        return editionAppId;
    }

    /**
     * Sets the edition name.
     * 
     * @param editionName
     *            the edition name to set.
     */
    public void setEditionName(String editionName) {
        this.editionName = editionName;
    }

    /**
     * Returns the edition name.
     * 
     * @return the edition name
     */
    public String getEditionName() {
        return editionName;
    }

    /**
     * Sets the edition internal size.
     * 
     * @param editionInternalSize
     *            the edition internal size to set.
     */
    public void setEditionInternalSize(int editionInternalSize) {
        this.editionInternalSize = editionInternalSize;
    }

    /**
     * Returns the edition internal size.
     * 
     * @return the edition internal size.
     */
    public int getEditionInternalSize() {
        return editionInternalSize;
    }

    /**
     * Sets the edition external size.
     * 
     * @param editionExternalSize
     *            the edition external size to set.
     */
    public void setEditionExternalSize(int editionExternalSize) {
        this.editionExternalSize = editionExternalSize;
    }

    /**
     * Returns the edition external size.
     * 
     * @return the edition external size.
     */
    public int getEditionExternalSize() {
        return editionExternalSize;
    }

    /**
     * Sets the edition version.
     * 
     * @param editionVersion
     *            the edition version to set.
     */
    public void setEditionVersion(int editionVersion) {
        this.editionVersion = editionVersion;
    }

    /**
     * Returns the edition version.
     * 
     * @return the edition version.
     */
    public int getEditionVersion() {
        return editionVersion;
    }

    /**
     * Sets the edition time when the edition is flagged as public.
     * 
     * @param editionTimePublic
     *            the time when the edition is set to public.
     */
    public void setEditionTimePublic(int editionTimePublic) {
        this.editionTimePublic = editionTimePublic;
    }

    /**
     * Returns the time when the edition is set to public.
     * 
     * @return the edition time public.
     */
    public int getEditionTimePublic() {
        return editionTimePublic;
    }

    /**
     * Flag whether the edition is the default edition of an application or not.
     * 
     * @param editionIsDefault
     *            flag "0" or "1".
     */
    public void setEditionIsDefault(int editionIsDefault) {
        this.editionIsDefault = editionIsDefault;
    }

    /**
     * Returns the flag if the edition is the default edition of an application.
     * 
     * @return "0" = false, "1" = true.
     */
    public int getEditionIsDefault() {
        return editionIsDefault;
    }

    /**
     * Sets the application name of an edition.
     * 
     * @param applicationName
     *            the name of the application.
     */
    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Returns the application name of an edition.
     * 
     * @return the name of the application.
     */
    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Sets the flag whether it is an external application version or not.
     * 
     * @param applicationExternal
     *            "0" or "1"
     */
    public void setApplicationExternal(int applicationExternal) {
        this.applicationExternal = applicationExternal;
    }

    /**
     * Returns the flag whether it is an external application version or not.
     * 
     * @return the flag "0" = false, "1" = true.
     */
    public int getApplicationExternal() {
        return applicationExternal;
    }

    /**
     * Return a hash map with all edition keys and values.
     * 
     * @return the hash map with keys and values of an edition
     */
    public HashMap<Object, Object> getEditionMap() {

        HashMap<Object, Object> editionMap = new HashMap<Object, Object>();
        editionMap.put("edition_id", editionId);
        editionMap.put("edition_summary", editionSummary);
        editionMap.put("edition_title", editionTitle);
        editionMap.put("edition_internal_version", editionInternalVersion);
        // Boxed as Long, unlike the other numeric values, which are boxed as Integer.
        editionMap.put("edition_internal_time_public", editionInternalTimePublic);
        editionMap.put("edition_internal_force_update", editionInternalForceUpdate);
        editionMap.put("edition_external_version", editionExternalVersion);
        editionMap.put("edition_external_public", editionExternalPublic);
        editionMap.put("edition_internal_public", editionInternalPublic);
        editionMap.put("edition_external_time_public", editionExternalTimePublic);
        editionMap.put("edition_external_force_update", editionExternalForceUpdate);
        // The key is "edition_application_id", not the field name editionAppId.
        editionMap.put("edition_application_id", editionAppId);
        editionMap.put("edition_cover_image", editionCoverImage);
        editionMap.put("edition_orientation", editionOrientation);
        // Stored as the string "true" or "false", not as a Boolean.
        editionMap.put("is_local", local ? "true" : "false");
        editionMap.put("edition_name", editionName);
        editionMap.put("edition_internal_size", editionInternalSize);
        editionMap.put("edition_external_size", editionExternalSize);
        editionMap.put("edition_version", editionVersion);
        // Boxed as Integer, unlike the two Long public-time values above.
        editionMap.put("edition_time_public", editionTimePublic);
        editionMap.put("edition_is_default", editionIsDefault);
        editionMap.put("application_name", applicationName);
        editionMap.put("application_external", applicationExternal);

        return editionMap;
    }
}
