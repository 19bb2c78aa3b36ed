/*
 * Holds a success flag and a message text, both set after construction through setters.
 */
package com.ixnotor.amthal.model;

public class ResponseMessage {
	private boolean status;
	private String message;

	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
