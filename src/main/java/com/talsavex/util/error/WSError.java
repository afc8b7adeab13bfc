package com.talsavex.util.error;

/**
 * A web service request that failed (no connection, or an HTTP error status).
 */
public class WSError extends Exception {
	/**
	 * Exception is Serializable; this id fixes its serialized form.
	 */
	private static final long serialVersionUID = 1L;

	public WSError(String message) {
		super(message);
	}
}
