/*
 * Acquires a fresh device calibration through a TWAIN scanner, reusing the regions and reference
 * gray values stored with a device instance's current calibration. The parameter text read from a
 * stored setting feeds the ROI, gray value and function helpers. The user confirms inserting the
 * gray wedge, the scanner is set up and scanned, measured values are combined with the reference
 * values, and the result is shown in a traffic-light dialog. A database session is opened per call
 * and closed before the outer cleanup makes the source visible and closes the TWAIN manager.
 */
package com.obnozo.labimage.devices.obnozo.labimager.tr.calibration;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.obnozo.labimage.core.calibration.external.LIExceptionCalibration;
import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.calibration.external.LIHelperCalibrationMorena;
import com.obnozo.labimage.core.db.external.utility.LIPersistenceUtilityRegistry;
import com.obnozo.labimage.core.helper.external.LIImageBlobConverter;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueStringLarge;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.devices.obnozo.labimager.tr.LabImagerTwainDevice;

import ij.ImagePlus;
import ij.gui.Roi;

import java.util.Iterator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.ui.PlatformUI;
import org.hibernate.Session;

public class CalibrationAcquirer {
	
	public static boolean acquiring = false;
	
	/**
	 * Index 0 selects the persistence utility that creates the session; index 1 is compared
	 * against each setting key of the reloaded calibration.
	 */
	private static final String[] keys = {
		decode(""),	// persistence utility id
		decode(""),	// key of the setting holding the calibration parameters
		};
	
	public CalibrationAcquirer() {
		super();
	}
	
	/**
	 * Acquires a calibration for the given DeviceInstance.
	 * @param source the source used for acquiring the calibration
	 * @param deviceInstance the given DeviceInstance
	 * @return the acquired calibration as a new CalibrationDevice
	 * @throws LIExceptionCalibration if the acquiring of the calibration failed
	 */
	public CalibrationDevice acquireCalibration(TwainSource source, DeviceInstance deviceInstance) throws LIExceptionCalibration {
		CalibrationDevice newCalibrationDevice = null;
		// A null current calibration or one of another type fails the instanceof test below, so no
		// scan happens and the method returns null.
		Calibration oldCalibration = deviceInstance.getCurrentCalibration();
		
		try {
			// if the calibration is of type calibration device
			if (oldCalibration instanceof CalibrationDevice) {
				Session session = LIPersistenceUtilityRegistry.getInstance().getPersistenceUtility(keys[0]).createSession();
				
				try {
					// Stays empty when no setting matches, so the parsers below then receive an
					// empty buffer.
					String parameters = "";		
					
					// Reloads the calibration by id inside the new session so its settings can be
					// read while that session is open.
					oldCalibration = LIHelperCalibration.getCalibration(session, oldCalibration.getId());
							
					// read the calibration parameters from the first matching setting
					for (Iterator<Setting> iterator = oldCalibration.getSettings().iterator(); iterator.hasNext();) {
						Setting setting = iterator.next();
							
						if (setting.getKey().equals(keys[1]) && setting.getValue() instanceof SettingValueStringLarge) {
							parameters = ((SettingValueStringLarge) setting.getValue()).getValueStringLarge();
							break;
						}
					}
					
					StringBuffer parameterString = new StringBuffer(parameters);
					
					Roi[] rois = LIHelperCalibration.getRoisFromStringBuffer(parameterString);
					
					// create the insert gray wedge dialog
					InsertGrayWedgeDialog dialog = new InsertGrayWedgeDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
					
										
					// Cancelling the dialog skips the scan, and the method falls through to return
					// null.
					if (dialog.open() == IDialogConstants.OK_ID) {
						TwainCalibration.setupScanner(source);
						ImagePlus image = LIHelperCalibrationMorena.getImagePlusFromMorena(source);
						
						// A failed scan yields null, while both finally blocks still close the
						// session and the TWAIN manager.
						if(image == null) {
							return null;
							
						} else {
							double[] grayValues = LIHelperCalibration.getGrayValuesFromStringBuffer(parameterString);
							
							// Measures the new scan at the stored ROIs, giving densities that are
							// passed alongside the stored reference values.
							double[] imageDensities = LIHelperCalibration.getGrayValues(image, rois);			
							
							String grayFunction = LIHelperCalibration.readFunction(parameterString, false);
							
							// calculate density steps
							newCalibrationDevice = LIHelperCalibration.createCalibrationDevice(grayValues, imageDensities, grayFunction,
																								parameterString.toString(),
																								rois,
																								new byte[][] {LIImageBlobConverter.convertToBlob(image)});
							
							// copy the data of old calibration
							newCalibrationDevice.setComment(oldCalibration.getComment());
							// Copies the old measurement values; the cast two lines below holds
							// because of the instanceof check on the old calibration.
							newCalibrationDevice.setMeasurementX(oldCalibration.getMeasurementX());
							newCalibrationDevice.setMeasurementY(oldCalibration.getMeasurementY());
							newCalibrationDevice.setValidityPeriod(((CalibrationDevice)oldCalibration).getValidityPeriod());
							
							// The low and high ratio bounds come from the device class.
							LIHelperCalibration.openDialogCalibrationTrafficLight(newCalibrationDevice, LabImagerTwainDevice.ratioLow, LabImagerTwainDevice.ratioHigh);
							
							return newCalibrationDevice;
						}
					}
									
				} finally {
					if (session != null)
						session.close();
				}
			}
			
		} finally {
			// Runs on every exit, including returns and exceptions from the dialog, scan or
			// calibration helpers.
			if(source != null)
				source.setVisible(true);
			
			try {
				TwainManager.close();
				
			} catch (TwainException e) {
				// A close failure is only printed, so a result or exception from above still
				// reaches the caller.
				e.printStackTrace();
			}
		}
		
		return newCalibrationDevice;
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Picks the key by position modulo 5; for example, index 7 gives 7 % 5 = 2 and key 42,
			// and index 10 gives 0 and key 126.
			switch (i % 5) {
				case 0:
					key = 126;
					break;
				case 1:
					key = 78;
					break;
				case 2:
					key = 42;
					break;
				case 3:
					key = 90;
					break;
				default:
					key = 106;
					break;
			}
			// Applying the same XOR a second time restores the input character.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}

}
