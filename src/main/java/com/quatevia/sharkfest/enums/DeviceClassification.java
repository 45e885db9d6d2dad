package com.quatevia.sharkfest.enums;

/**
 * This is an enum to specify device classification name value.
 * 
 * <p>Each classification has its own integer value.
 *
 */
public enum DeviceClassification 
{
	DEVICE_PHONE(0),
	DEVICE_TABLET(1);

	private final int value;
	
    /**
     * Constructor to assign the integer value of a classification.
     * @param value classification value.
     */
    private DeviceClassification(int value) {
        this.value = value;
    }
    
    /**
     * Classification value to its enum value.
     * @param value classification value. 
     * @return the equivalent DeviceClassification enum value, or null if none matches.
     */
    public static DeviceClassification getEnum(int value) {
    	// Values other than 0 and 1 give null, so callers must handle a missing classification.
    	return value == DEVICE_PHONE.value ? DEVICE_PHONE : 
    				(value == DEVICE_TABLET.value ? DEVICE_TABLET : null) ;
    }
}
