/*
 * Deletes stored application data for a list of keys of one type: the edition manager turns the
 * keys into full key arrays, and each array is deleted.
 */
package com.quatevia.sharkfest.wipcommands;

import java.io.IOException;
import java.util.ArrayList;

class WIPCommandDeletePV extends WIPCommand {

    private Object keys;
    private Object type;

    @Override
    public void run() {

        ArrayList<String[]> flipAllKeys = new ArrayList<String[]>();
        // Strips the outer [" and "] and splits on ",", so ["a","b"] becomes a and b; a key that
        // contains "," is split apart.
        String keysString = keys.toString().replace("[\"", "").replace("\"]","");

        final String[] textArray = keysString.split("\",\"");

        try {
            flipAllKeys = flipletActivity.getEditionManager().getAllKeys((String) type, textArray);
        } catch (IOException e) {
            // If the lookup fails, the list stays empty and nothing is deleted.
            e.printStackTrace();
        }

        for (String[] key :flipAllKeys){
            flipletActivity.getEditionManager().deleteApplicationData(key);
        }

    }



    public void setKeys(Object keys) {
        this.keys = keys;
    }

    public void setType(Object type) {
        this.type = type;
    }

}
