// Stand-in for the lab imaging host application (not available): helpers for devices.
package com.obnozo.labimage.core.diagram.external.device;

import java.util.Date;

import com.obnozo.labimage.core.logging.external.LILog;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ExtendedImage;
import com.obnozo.labimage.core.model.datamodelDevices.ImageSignature;

import ij.ImagePlus;

public final class LIHelperDevices {
	private LIHelperDevices() {
	}

	/** No device names are registered in the stand-in: the id. */
	public static String getDeviceNameFromDeviceId(String deviceId) {
		return deviceId;
	}

	/** The first setting of the instance with that key, or null. */
	public static Setting getSettingFromDeviceInstance(DeviceInstance deviceInstance, String key) {
		for (Setting setting : deviceInstance.getSettings()) {
			if (setting.getKey().equals(key)) {
				return setting;
			}
		}
		return null;
	}

	/** The image signed by the current user where no signature is given; null, logged, for an image without pixels. */
	public static ExtendedImage createAndCheckExtendedImage(DeviceInstance deviceInstance, ImagePlus imp, LILog log,
			ImageSignature signature) {
		if (imp == null || imp.getProcessor() == null || imp.getWidth() * imp.getHeight() == 0) {
			log.warn("The device delivered an image without pixels", null);
			return null;
		}
		return new ExtendedImage(imp, signature != null ? signature : new ImageSignature(System.getProperty("user.name"), new Date()));
	}
}
