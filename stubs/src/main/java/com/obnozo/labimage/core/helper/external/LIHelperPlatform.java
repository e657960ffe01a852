// Stand-in for the lab imaging host application (not available): platform helpers.
package com.obnozo.labimage.core.helper.external;

import org.eclipse.swt.widgets.Display;

public final class LIHelperPlatform {
	private LIHelperPlatform() {
	}

	public static Display getDisplay() {
		return Display.getDefault();
	}
}
