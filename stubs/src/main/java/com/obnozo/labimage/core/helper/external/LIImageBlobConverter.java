// Stand-in for the lab imaging host application (not available): stores images as database blobs.
package com.obnozo.labimage.core.helper.external;

import ij.ImagePlus;
import ij.io.FileSaver;

public final class LIImageBlobConverter {
	private LIImageBlobConverter() {
	}

	/** The image as the bytes of a TIFF file. */
	public static byte[] convertToBlob(ImagePlus imp) {
		return new FileSaver(imp).serialize();
	}
}
