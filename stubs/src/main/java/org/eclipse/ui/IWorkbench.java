// Stand-in for the Eclipse workbench (the host's RCP shell, which runs only as a whole OSGi application).
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public interface IWorkbench {

	default Display getDisplay() {
		return Display.getDefault();
	}

	/** The host's main window: the display's first shell, or no shell. */
	default IWorkbenchWindow getActiveWorkbenchWindow() {
		// Never null here, while Eclipse returns null off the UI thread.
		return () -> {
			Shell[] shells = getDisplay().getShells();
			return shells.length > 0 ? shells[0] : null;
		};
	}
}
