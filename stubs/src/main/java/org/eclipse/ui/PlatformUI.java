// Stand-in for the Eclipse workbench (the host's RCP shell, which runs only as a whole OSGi application).
package org.eclipse.ui;

public final class PlatformUI {
	private static final IWorkbench workbench = new IWorkbench() {
	};

	private PlatformUI() {
	}

	/**
	 * Always returns the same workbench in this stub, unlike Eclipse, which throws
	 * IllegalStateException before the workbench is created.
	 */
	public static IWorkbench getWorkbench() {
		return workbench;
	}
}
