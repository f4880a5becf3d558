/*
 * Checked exception that carries nothing but a message string.
 */
package ch.velbetor.hub;

public class HubException extends Exception {

	private static final long serialVersionUID = 1L;

	public HubException(String message) {
		super(message);
	}
}
