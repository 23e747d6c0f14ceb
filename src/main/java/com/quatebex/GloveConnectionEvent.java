package com.quatebex;

import java.util.EventObject;

/**
 * GloveConnectionEvent is an event generated when the status of the Glove has
 * changed. Thus the event objects encapsulates the GloveConnectionStatus
 * which is one of the following:
 *		- CONNECTED - indicating the Glove is connected
 *		- DISCONNECTED - indicating the Glove has just disconnected
 *			due to an I/O error
 *		- CLOSED - indicating the Glove is no longer able to be used
 * 			because the port has been closed
 */
public class GloveConnectionEvent extends EventObject
{
	private static final long serialVersionUID = -1356137896492844032L;
	/**
	 * Fixed at construction and reported unchanged by gloveConnectionStatus().
	 */
	private final GloveConnectionStatus mGloveConnectionStatus;

	/**
	 * The constructor specifies the source of the event and the 
	 * GloveConnectionStatus it represents.
	 * @param source
	 *			The source of the event. The member function getSource() will 
	 *			return this object.
	 * @param gloveConnectionStatus
	 *			A GloveConnectionStatus enumerator representing the state
	 *			of the the Glove.
	 */
	protected GloveConnectionEvent(Object source, final 
			GloveConnectionStatus gloveConnectionStatus)
	{
		// EventObject rejects a null source with IllegalArgumentException.
		super(source);
		mGloveConnectionStatus = gloveConnectionStatus;
	}

	/**
	 * @return the GloveConnectionStatus associated with this event.
	 */
	protected GloveConnectionStatus gloveConnectionStatus()
	{
		return mGloveConnectionStatus;
	}

}
