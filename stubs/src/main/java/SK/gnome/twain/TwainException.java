// Stand-in for the TWAIN scanner driver library (a device that no registry serves): a failure of a source.
package SK.gnome.twain;

import SK.gnome.morena.MorenaException;

public class TwainException extends MorenaException {
	private static final long serialVersionUID = 1L;

	public TwainException(String message) {
		super(message);
	}
}
