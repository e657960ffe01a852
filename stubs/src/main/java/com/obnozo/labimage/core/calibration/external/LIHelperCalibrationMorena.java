// Stand-in for the lab imaging host application (not available): scans with a TWAIN source for calibrations.
package com.obnozo.labimage.core.calibration.external;

import java.awt.Toolkit;

import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;
import ij.ImagePlus;

public final class LIHelperCalibrationMorena {
	private LIHelperCalibrationMorena() {
	}

	/** The source's scan, or null when the scan fails. */
	public static ImagePlus getImagePlusFromMorena(TwainSource source) {
		try {
			return new ImagePlus(source.toString(), Toolkit.getDefaultToolkit().createImage(new MorenaImage(source)));
		} catch (TwainException e) {
			return null;
		}
	}
}
