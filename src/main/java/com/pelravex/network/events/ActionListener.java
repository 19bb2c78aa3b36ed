package com.pelravex.network.events;

/**
 * callback interface for the connection request completion 
 *
 */
public interface ActionListener {
	/**
	 * The same callback type serves both the completion and the error listeners of a request.
	 */
	void actionPerformed(NetworkEvent evt);
}
