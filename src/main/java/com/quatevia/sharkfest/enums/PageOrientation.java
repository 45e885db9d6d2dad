package com.quatevia.sharkfest.enums;

import java.util.Locale;

/**
 * This is an enum to specify page orientation name value.
 * 
 * <p>Each orientation has its own integer value.
 *
 */
public enum PageOrientation 
{
	Both(0),
	Landscape(1),
	Portrait(2),
	None(3);
	
    private final int value;

    /**
     * Constructor to assign the integer value of an orientation.
     * @param value orientation value.
     */
    private PageOrientation(int value) {
        this.value = value;
    }

    /**
     * Lower-case orientation name to its enum value.
     * @param value lower-case orientation name. 
     * @return the equivalent PageOrientation enum value, Portrait if none matches.
     */
    public static PageOrientation getEnum(String value) {
        // Exact match on "both" or "landscape". Anything else, including "none" or mixed case,
        // gives Portrait. Null throws NullPointerException.
        return value.equals(Both.name().toLowerCase(Locale.UK)) ? Both : 
        	(value.equals(Landscape.name().toLowerCase(Locale.UK)) ? Landscape : Portrait);
    }
    
    /**
     * Orientation value to its enum value.
     * @param value orientation value. 
     * @return the equivalent PageOrientation enum value, Portrait if none matches.
     */
    public static PageOrientation getEnum(int value) {
    	// None is never returned, because 3 and unknown values map to Portrait.
    	return value == Both.value ? Both : 
    				(value == Landscape.value ? Landscape : Portrait) ;
    }
}
