// Stand-in for the lab imaging host application (not available): converts ImageJ images for SWT.
package com.obnozo.labimage.core.helper.external;

import java.awt.image.BufferedImage;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

import ij.ImagePlus;

public final class LISwtAwtBridge {
	private LISwtAwtBridge() {
	}

	public static Image convertAWT_SWT(ImagePlus imp) {
		BufferedImage awt = imp.getBufferedImage();
		int width = awt.getWidth(), height = awt.getHeight();
		ImageData data = new ImageData(width, height, 24, new PaletteData(0xff0000, 0xff00, 0xff));
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			awt.getRGB(0, y, width, 1, row, 0, width);
			data.setPixels(0, y, width, row, 0);
		}
		return new Image(LIHelperPlatform.getDisplay(), data);
	}
}
