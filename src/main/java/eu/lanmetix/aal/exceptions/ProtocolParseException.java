package eu.lanmetix.aal.exceptions;

/**
 * Thrown if the data to be parsed are not in the expected format.
 *
 */
public class ProtocolParseException extends Exception {
	/**
	 * Fixed serialization id; changing it stops instances written by another build from
	 * deserializing.
	 */
	private static final long serialVersionUID = 6010961126914554L;

	public ProtocolParseException() {
	}

	public ProtocolParseException(final String message) {
		super(message);
	}

	public ProtocolParseException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
