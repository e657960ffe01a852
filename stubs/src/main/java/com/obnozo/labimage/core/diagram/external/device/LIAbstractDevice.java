// Stand-in for the lab imaging host application (not available): the base class of the host's devices.
package com.obnozo.labimage.core.diagram.external.device;

import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ImageSignature;

public abstract class LIAbstractDevice {

	/** Rows (title, value) describing the settings, by position. */
	public abstract Map<Integer, String[]> getDeviceSettingsWithDescription(List<Setting> settings);

	public abstract Composite getSettingsComposite(Composite parent, DeviceInstance deviceInstance);

	/** Whether the settings page holds valid input. */
	public boolean isValid() {
		return true;
	}

	public abstract Object captureDataFromDeviceInstance(DeviceInstance deviceInstance);

	protected abstract int getFeatureId();

	public abstract CalibrationDevice calibrate(DeviceInstance deviceInstance);

	public abstract void showCalibrationHistory(DeviceInstance deviceInstance);

	public abstract String getCalibrationDetails(DeviceInstance deviceInstance, Calibration calibration);

	public String getImageSourceMessage(DeviceInstance deviceInstance, ImageSignature imageSignature) {
		return "Acquired by " + imageSignature.getUser() + " on " + imageSignature.getDate();
	}
}
