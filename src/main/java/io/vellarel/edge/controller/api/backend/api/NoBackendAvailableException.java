/*
 * Unchecked exception with a fixed message, for when no backend is available.
 */
package io.vellarel.edge.controller.api.backend.api;

public class NoBackendAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NoBackendAvailableException() {
		super("No backend available");
	}
}
