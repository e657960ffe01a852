// Stand-in for the lab imaging host application (not available): helpers for TWAIN devices.
package com.obnozo.labimage.core.diagram.external.device;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueString;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;

public final class LIHelperDevicesTwain {
	private LIHelperDevicesTwain() {
	}

	/** The message and a line per text setting of the instance. */
	public static String getImageSourceMessageTwain(DeviceInstance deviceInstance, String message) {
		StringBuilder result = new StringBuilder(message);
		for (Setting setting : deviceInstance.getSettings()) {
			if (setting.getValue() instanceof SettingValueString) {
				result.append('\n').append(((SettingValueString) setting.getValue()).getValueString());
			}
		}
		return result.toString();
	}
}
