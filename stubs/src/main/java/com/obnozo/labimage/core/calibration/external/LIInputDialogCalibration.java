// Stand-in for the lab imaging host application (not available): asks for a calibration's validity period in days and whether calibration is forced.
package com.obnozo.labimage.core.calibration.external;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class LIInputDialogCalibration extends InputDialog {
	private Button forceButton;
	private boolean forceCalibration;

	public LIInputDialogCalibration(String title, String initialValue, IInputValidator validator) {
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title,
				"Validity period of the calibration in days:", initialValue, validator);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		forceButton = new Button(area, SWT.CHECK);
		forceButton.setText("Force calibration when the period has ended");
		return area;
	}

	@Override
	protected void okPressed() {
		forceCalibration = forceButton.getSelection();
		super.okPressed();
	}

	public boolean isForceCalibration() {
		return forceCalibration;
	}
}
