package com.quatebex;

/**
 * GloveConnectionStatus represents the three states a Glove can be in at a
 * particular moment of time. They are
 *		- CONNECTED - indicating the Glove is connected
 *		- DISCONNECTED - indicating the Glove has just disconnected
 *			due to an I/O error
 *		- CLOSED - indicating the Glove is no longer able to be used
 * 			because the port has been closed 
 */
public enum GloveConnectionStatus 
{
	CONNECTED("Connected"), 
	DISCONNECTED("Disconnected"), 
	CLOSED("Closed");

    /**
     * toString returns this display text, not the constant name. valueOf needs the constant name.
     */
    private final String text;

    GloveConnectionStatus(final String s) 
    {	
    	text = s;
    }

    @Override
	public String toString() 
    {
        return text;
    }
}
