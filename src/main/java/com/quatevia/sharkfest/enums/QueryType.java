/*
 * Edition query kinds, each carrying its own power-of-two integer code.
 */
package com.quatevia.sharkfest.enums;

public enum QueryType {
	ALL_EDITIONS(1),
	LOCAL_EDITIONS(2),
	REMOTE_EDITIONS(4);
	
	final int value;
	QueryType(int value){
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
}
