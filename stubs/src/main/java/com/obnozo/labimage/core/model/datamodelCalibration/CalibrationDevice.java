// Stand-in for the lab imaging host application (not available): a calibration made with a device, valid for a period.
package com.obnozo.labimage.core.model.datamodelCalibration;

import java.util.Date;

import javax.persistence.Entity;

@Entity
public class CalibrationDevice extends Calibration {
	/** days */
	private long validityPeriod;
	private boolean forceCalibration;

	protected CalibrationDevice() {
	}

	public CalibrationDevice(String user, Date date) {
		super(user, date);
	}

	public long getValidityPeriod() {
		return validityPeriod;
	}

	public void setValidityPeriod(long validityPeriod) {
		this.validityPeriod = validityPeriod;
	}

	public boolean isForceCalibration() {
		return forceCalibration;
	}

	public void setForceCalibration(boolean forceCalibration) {
		this.forceCalibration = forceCalibration;
	}
}
