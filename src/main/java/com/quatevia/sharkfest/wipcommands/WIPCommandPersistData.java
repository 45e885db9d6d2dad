/*
 * Saves one named value through the edition manager and replies success, or error with a generic
 * message if anything throws.
 */
package com.quatevia.sharkfest.wipcommands;

public class WIPCommandPersistData extends WIPCommand {

    private Object valueName;
    private Object valueContent;
    private StringBuilder result;

    @Override
    public void run() {
        try {
            // The name is wrapped into a one-element String array used as the key; a non-String
            // name makes the cast throw, which the catch reports.
            valueName = new String[]{(String) valueName};
            flipletActivity.getEditionManager().saveApplicationData(valueName, valueContent);
            responseJSON.put("success","TRUE");
            if (callback!=null) callback.success(getJSONResponseString());
        } catch (Exception e) {
            responseJSON.put("message", "Internal error");
            if (callback != null) callback.error(getJSONResponseString());
        }
    }

    public void setValueName(Object valueName) {
        this.valueName = valueName;
    }

    public void setValueContent(Object valueContent) {
        this.valueContent = valueContent;
    }
}
