// Stand-in for the lab imaging host application (not available): an instance of a device with its settings and calibrations (kept in memory).
package com.obnozo.labimage.core.model.datamodelDevices;

import java.util.ArrayList;
import java.util.List;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;

public class DeviceInstance {
	private final List<Setting> settings = new ArrayList<Setting>();
	private final List<Calibration> calibrations = new ArrayList<Calibration>();
	private Calibration currentCalibration;

	public List<Setting> getSettings() {
		return settings;
	}

	/** the calibration history */
	public List<Calibration> getCalibrations() {
		return calibrations;
	}

	public Calibration getCurrentCalibration() {
		return currentCalibration;
	}

	public void setCurrentCalibration(Calibration currentCalibration) {
		this.currentCalibration = currentCalibration;
	}
}
