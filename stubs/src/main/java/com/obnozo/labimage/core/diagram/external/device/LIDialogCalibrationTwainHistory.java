// Stand-in for the lab imaging host application (not available): the dialog listing a TWAIN instance's calibrations.
package com.obnozo.labimage.core.diagram.external.device;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;

public class LIDialogCalibrationTwainHistory extends Dialog {
	private final DeviceInstance deviceInstance;

	public LIDialogCalibrationTwainHistory(DeviceInstance deviceInstance) {
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		this.deviceInstance = deviceInstance;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Calibration history");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		List list = new List(area, SWT.BORDER | SWT.V_SCROLL);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (Calibration calibration : deviceInstance.getCalibrations()) {
			String item = calibration.getDate() + "  " + calibration.getUser();
			if (calibration instanceof CalibrationDevice) {
				item += "  valid " + ((CalibrationDevice) calibration).getValidityPeriod() + " days";
			}
			list.add(calibration == deviceInstance.getCurrentCalibration() ? item + "  (current)" : item);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}
}
