// Stand-in for the TWAIN scanner driver library (a device that no registry serves): its checked exception.
package SK.gnome.morena;

public class MorenaException extends Exception {
	private static final long serialVersionUID = 1L;

	public MorenaException(String message) {
		super(message);
	}
}
