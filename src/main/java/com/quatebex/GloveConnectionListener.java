package com.quatebex;

/**
 * GloveConnectionListener is a listener interface for receiving 
 * GloveConnectionStatus reports from an associated Glove object. The class
 * that is interested in processing a GloveConnectionStatus event 
 * implements this interface. The object created with that class is then 
 * registered with a Glove using Glove.addGloveConnectionListener().  The 
 * listener's statusReceived() object is invoked when a status is received from
 * the associated Glove.  GloveConnectionListener takes a GloveConnectionEvent
 * as Argument. 
 */
public interface GloveConnectionListener 
{
	/**
	 * This method is called by an associated Glove when its status changes.
	 * @param gloveConnectionEvent
	 */
	public void statusReceived(GloveConnectionEvent gloveConnectionEvent);
}
