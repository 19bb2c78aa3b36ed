package com.pelravex.network.events;

import com.pelravex.network.ConnectionRequest;

/**
 * The event passed to the listener when a response is ready
 *
 */
public class NetworkEvent{
    private ConnectionRequest connectionRequest;
    private Exception error;
    /**
     * -1 means no progress was reported, and only the progress constructor or setProgress change
     * it.
     */
    private int progress = -1;
    private Object metaData;

    /**
     * Leaves the request, error and meta data all null, so listeners must check them.
     */
    public NetworkEvent() {

    }
    
    /**
     * @param request the request associated with the response
     */
    public NetworkEvent(ConnectionRequest request) {
        this.connectionRequest = request;
    }

    public NetworkEvent(ConnectionRequest request, int progress) {
        this.connectionRequest = request;
        // The error stays null here, so a progress event carries no error.
        this.progress = progress;
    }

    /**
     * @param request the request associated with the response
     * @param err the error that occurred
     */
    public NetworkEvent(ConnectionRequest request, Exception err) {
        // Progress stays -1 here, so an error event carries no progress value.
        this.connectionRequest = request;
        this.error = err;
    }

    /**
     * The request associated with the response
     *
     * @return request
     */
    public ConnectionRequest getConnectionRequest() {
        return connectionRequest;
    }
    public void setConnectionRequest(ConnectionRequest connectionRequest) {
		this.connectionRequest = connectionRequest;
	}
    public Exception getError() {
		return error;
	}
    public void setError(Exception error) {
		this.error = error;
	}
    /**
     * returns the progress of this event, -1 if not set
     *
     * @return the progress
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Optional meta data attached to this event
     *
     * @return optional meta data object, can be null
     */
    public Object getMetaData() {
        return metaData;
    }

    /**
     * Optional meta data attached to this event
     *
     * @param o optional meta data object - can be null
     */
    public void setMetaData(Object o) {
        this.metaData = o;
    }
}
