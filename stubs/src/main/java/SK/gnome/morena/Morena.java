// Stand-in for the TWAIN scanner driver library (a device that no registry serves): the library's session.
package SK.gnome.morena;

public final class Morena {
	private Morena() {
	}

	/** Ends the library's session; the stand-in holds nothing open between scans. */
	public static void close() throws MorenaException {
	}
}
