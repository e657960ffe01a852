// Stand-in for the lab imaging host application (not available): an acquired image with its signature.
package com.obnozo.labimage.core.model.datamodelDevices;

import ij.ImagePlus;

public class ExtendedImage {
	private final ImagePlus imagePlus;
	private final ImageSignature signature;

	public ExtendedImage(ImagePlus imagePlus, ImageSignature signature) {
		this.imagePlus = imagePlus;
		this.signature = signature;
	}

	public ImagePlus getImagePlus() {
		return imagePlus;
	}

	public ImageSignature getSignature() {
		return signature;
	}
}
