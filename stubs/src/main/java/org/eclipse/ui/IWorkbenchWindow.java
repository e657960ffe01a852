// Stand-in for the Eclipse workbench (the host's RCP shell, which runs only as a whole OSGi application).
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

/**
 * Only getShell is declared, so a lambda can implement it here.
 */
public interface IWorkbenchWindow {
	Shell getShell();
}
