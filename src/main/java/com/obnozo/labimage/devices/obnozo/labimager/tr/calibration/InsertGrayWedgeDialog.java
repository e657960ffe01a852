/*
 * Shows a modal dialog that asks the user to insert the gray wedge. The dialog holds an
 * instruction text and a picture loaded from a plugin bundle, and its only button is labelled with
 * the calibrate text. The static block builds the string table used for the image lookup by XORing
 * each character with one of five fixed values, chosen by the character's index modulo 5. The
 * image is created in the constructor and disposed in close, so the dialog owns it.
 */
package com.obnozo.labimage.devices.obnozo.labimager.tr.calibration;

import com.obnozo.labimage.core.calibration.external.Messages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class InsertGrayWedgeDialog extends Dialog {
	
	/**
	 * Created in the constructor, before the dialog is opened, and released only in close.
	 */
	private Image wedgeImage;
	private String calibrateLabel;
	
	private final static String[] strings;
	static {
		// strings are stored XOR-obfuscated with a five-character key
		String[] encoded = new String[] {"", ""}; //$NON-NLS-1$ //$NON-NLS-2$
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 5) {
					case 0:
						key = 28;
						break;
					case 1:
						key = 110;
						break;
					case 2:
						key = 104;
						break;
					case 3:
						key = 10;
						break;
					default:
						key = 88;
						break;
				}
				// Characters at index 0, 5, 10 and so on share the first value, characters at
				// index 1, 6 and so on share the second, and so forth.
				chars[k] = (char) (chars[k] ^ key);
			}
			strings[n] = new String(chars).intern();
		}
	}

	public InsertGrayWedgeDialog(Shell shell) {
		super(shell);
		// The arguments follow imageDescriptorFromPlugin's (plugin id, image path) order, so
		// strings[1] is the bundle and strings[0] the path inside it.
		this.wedgeImage = AbstractUIPlugin.imageDescriptorFromPlugin(strings[1], strings[0]).createImage();
		this.calibrateLabel = Messages.Calibrate;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.DialogCalibrationLabImagerTrInsertGrayWedge_1);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = (Composite) super.createDialogArea(parent);

		final Label labelText = new Label(dialogArea, SWT.NONE);
		// Binds the same calibrate label into the message that the OK button shows, so the
		// instruction names the button the user must press.
		labelText.setText(NLS.bind(Messages.DialogCalibrationLabImagerTrInsertGrayWedge_2,  calibrateLabel));
		labelText.setLayoutData(new GridData(GridData.FILL_BOTH));
		labelText.pack();
		
		final Label labelImage = new Label(dialogArea, SWT.NONE);
		labelImage.setImage(this.wedgeImage);
		labelImage.setLayoutData(new GridData(GridData.FILL_BOTH));
		labelImage.pack();
		
		return dialogArea;
	}
	
	@Override
	public boolean close() {
		// The check keeps a second close from disposing the image twice.
		if (this.wedgeImage != null && !this.wedgeImage.isDisposed()) {
			this.wedgeImage.dispose();
		}
		return super.close();
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button, so open() returns something other than OK only when the window
		// itself is closed.
		createButton(parent, IDialogConstants.OK_ID, calibrateLabel, true);
	}
	
	public static int counter = 0;
}
