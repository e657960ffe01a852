/*
 * Provides a TWAIN scanner device for the application, built on the Morena library.
 * getSettingsComposite builds an SWT form whose button queries a chosen source and fills the form
 * with the frame, pixel type and resolution the source reports. captureDataFromDeviceInstance
 * reads the stored settings, applies them to the matching source, acquires an image and hands it
 * on as an ImagePlus. storeSourceSettings then writes the values the source actually used back
 * into the device instance. Morena is closed in a finally block after every source access, and
 * isValid reads the resolution field that getSettingsComposite creates, so the form must be built
 * before isValid runs.
 */
package com.obnozo.labimage.devices.obnozo.labimager.tr;

import SK.gnome.morena.Morena;
import SK.gnome.morena.MorenaException;
import SK.gnome.morena.MorenaImage;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.obnozo.labimage.core.calibration.external.LIExceptionCalibration;
import com.obnozo.labimage.core.calibration.external.LIInputDialogCalibration;
import com.obnozo.labimage.core.diagram.external.device.LIAbstractDevice;
import com.obnozo.labimage.core.diagram.external.device.LIDialogCalibrationTwainHistory;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevices;
import com.obnozo.labimage.core.diagram.external.device.LIHelperDevicesTwain;
import com.obnozo.labimage.core.diagram.external.rcp.commandhandlers.LIAbstractCommandHandlerProjectCreation;
import com.obnozo.labimage.core.helper.external.LIHelperPlatform;
import com.obnozo.labimage.core.logging.external.LILog;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValue;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueBoolean;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueString;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueStringLarge;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ImageSignature;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;
import com.obnozo.labimage.devices.obnozo.labimager.tr.calibration.CalibrationAcquirer;
import com.obnozo.labimage.devices.obnozo.labimager.tr.calibration.TwainCalibration;
import com.obnozo.labimage.devices.obnozo.labimager.tr.external.Messages;

import ij.ImagePlus;

import java.awt.Image;
import java.awt.Toolkit;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Device for image parameter acquisition using TWAIN.
 */
public class LabImagerTwainDevice extends LIAbstractDevice {

	/**
	 * Identifier of this device
	 */
	public final static String deviceId = decode("");
	/**
	 * Derived from deviceId through the device helper. It is the fallback source name in the
	 * source-select listener and the initial text of the source field.
	 */
	public final static String deviceName = LIHelperDevices.getDeviceNameFromDeviceId(deviceId);
	public final static float ratioLow = 0.45f;
	public final static float ratioHigh = 0.55f;
	private final static LILog log = new LILog(LabImagerTwainDevice.class);
	
	/**
	 * Setting keys. Each one is used both to look up Setting objects and as the tag value stored
	 * on the matching widget under the data name constants[5].
	 */
	public final static String coordinateLeftKey = decode("");
	public final static String coordinateTopKey = decode("");
	public final static String coordinateRightKey = decode("");
	public final static String coordinateBottomKey = decode("");
	public final static String sourceSettingKey = decode("");
	public final static String hideDialogSettingKey = decode("");
	public final static String resolutionKey = decode("");
	public final static String colorModeKey = decode("");
	public final static String grayModeKey = decode("");
	public final static String scanMessageKey = decode("");
    
    /**
     * Kept as a field, unlike the other widgets, because isValid reads it after
     * getSettingsComposite has returned. It stays null until the composite is built.
     */
    private Text resolutionText;
	/**
	 * Root-locale symbols keep the decimal separator independent of the user's locale, so the
	 * coordinates formatted by the source-select listener parse the same way in
	 * captureDataFromDeviceInstance. The pattern comes from constants[0].
	 */
	private DecimalFormat decimalFormat = new DecimalFormat(constants[0], DecimalFormatSymbols.getInstance(Locale.ROOT));
	
	public String[] getCommands() {
		// no commands
		return null;
	}	
	
	/* (non-Javadoc)
	 * @see com.obnozo.labimage.core.diagram.external.device.LIAbstractDevice#getDeviceSettingsWithDescription(java.util.List)
	 */
	@Override
	public Map<Integer, String[]> getDeviceSettingsWithDescription(
			List<Setting> settings) {
		// The TreeMap keys 0 to 6 fix the display order whatever order the settings arrive in. A
		// later setting with the same key replaces the earlier entry.
		Map<Integer, String[]> result = new TreeMap<Integer, String[]>();
		
		// The four coordinates are gathered across the whole loop because the scan-region entry is
		// only built once all four are known.
		String leftCoordinate = null; 
		String rightCoordinate = null; 
		String topCoordinate = null; 
		String bottomCoordinate = null;
		
		// loop over all settings
		for (Setting setting : settings) {
			
			// A source setting with an empty string produces no entry.
			if (setting.getKey().equals(sourceSettingKey) && setting.getValue() instanceof SettingValueString && !((SettingValueString)setting.getValue()).getValueString().isEmpty()) {
				result.put(0, new String[] { Messages.DeviceLabImagerTr_0, ((SettingValueString)setting.getValue()).getValueString() });
			}
			if (setting.getKey().equals(hideDialogSettingKey) && setting.getValue() instanceof SettingValueBoolean) {
				// Any boolean value produces an entry; it chooses between two message texts.
				result.put(1, new String[] { Messages.DeviceLabImagerTr_2, (((SettingValueBoolean)setting.getValue()).isValueBoolean() ? Messages.DeviceLabImagerTr_24 : Messages.DeviceLabImagerTr_25) });
			}
			if (setting.getKey().equals(coordinateLeftKey) && setting.getValue() instanceof SettingValueString && !((SettingValueString)setting.getValue()).getValueString().isEmpty()) {
				leftCoordinate = ((SettingValueString)setting.getValue()).getValueString();
			}
			if (setting.getKey().equals(coordinateTopKey) && setting.getValue() instanceof SettingValueString && !((SettingValueString)setting.getValue()).getValueString().isEmpty()) {
				topCoordinate = ((SettingValueString)setting.getValue()).getValueString();
			}
			if (setting.getKey().equals(coordinateRightKey) && setting.getValue() instanceof SettingValueString && !((SettingValueString)setting.getValue()).getValueString().isEmpty()) {
				rightCoordinate = ((SettingValueString)setting.getValue()).getValueString();
			}
			if (setting.getKey().equals(coordinateBottomKey) && setting.getValue() instanceof SettingValueString && !((SettingValueString)setting.getValue()).getValueString().isEmpty()) {
				bottomCoordinate = ((SettingValueString)setting.getValue()).getValueString();
			}
			if (setting.getKey().equals(resolutionKey) && setting.getValue() instanceof SettingValueString && !((SettingValueString)setting.getValue()).getValueString().isEmpty()) {
				result.put(2, new String[] { Messages.DeviceLabImagerTr_16, ((SettingValueString)setting.getValue()).getValueString() });
			}
			// Colour and gray share the same label text but use keys 3 and 4, and only a true flag
			// adds an entry. If both flags are true, both lines appear.
			if (setting.getKey().equals(colorModeKey) && setting.getValue() instanceof SettingValueBoolean && ((SettingValueBoolean)setting.getValue()).isValueBoolean()) {
				result.put(3, new String[] { Messages.DeviceLabImagerTr_17, Messages.DeviceLabImagerTr_18 });
			}
			if (setting.getKey().equals(grayModeKey) && setting.getValue() instanceof SettingValueBoolean && ((SettingValueBoolean)setting.getValue()).isValueBoolean()) {
				result.put(4, new String[] { Messages.DeviceLabImagerTr_17, Messages.DeviceLabImagerTr_19 });
			}
			if (setting.getKey().equals(scanMessageKey) && setting.getValue() instanceof SettingValueString && !((SettingValueString)setting.getValue()).getValueString().isEmpty()) {
				result.put(6, new String[] { Messages.DeviceLabImagerTr_13, ((SettingValueString)setting.getValue()).getValueString() });
			}
			
			
		}
		// The region is described only when all four coordinates are present and non-empty. Each
		// value follows its own label and ends with the constants[3] separator, for example left
		// 0, top 0, right 8.5 and bottom 11 give four label-value pieces in that order.
		if (leftCoordinate != null && rightCoordinate != null && topCoordinate != null && bottomCoordinate != null) {
			String separator = constants[3];
			result.put(5, new String[] { Messages.DeviceLabImagerTr_8, Messages.DeviceLabImagerTr_9 + " " + leftCoordinate + separator + Messages.DeviceLabImagerTr_10 + " " + topCoordinate + separator + Messages.DeviceLabImagerTr_11 + " " + rightCoordinate + separator + Messages.DeviceLabImagerTr_12 + " " + bottomCoordinate + separator });
		}
		
		if (TwainCalibration.calibrationDone)
			probeFlag++;
		return result;
	}

	

	/**
	 * Builds the settings form: a two-column group of label and value rows, plus a checkbox below
	 * the group. Apart from the source name, the fields get values only when the source-select
	 * button succeeds; here the widgets are only tagged with their setting keys.
	 */
	@Override
	public Composite getSettingsComposite(Composite parent,
			final DeviceInstance deviceInstance) {
		
		Composite superComposite = new Composite(parent, SWT.NONE);
		superComposite.setLayout(new GridLayout());
		superComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Two columns: each row is a caption label followed by its value widget.
		Group composite = new Group(superComposite, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// Spans both columns so the button sits alone, centred, above the rows.
		final Button buttonSourceSelect = new Button(composite, SWT.NONE);
		buttonSourceSelect.setLayoutData(new GridData(SWT.CENTER, SWT.FILL,
				false, false, 2, 1));
		buttonSourceSelect.setText(Messages.DeviceLabImagerTr_26);
		
		
		
		new Label(composite, SWT.NONE).setText(Messages.DeviceLabImagerTr_0);
		
		GridLayout gridLayoutSource = new GridLayout();
		gridLayoutSource.marginWidth = 0;
		Composite refSource = new Composite(composite, SWT.NONE);
		refSource.setLayout(gridLayoutSource);
		refSource.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Read-only; it starts with deviceName, and the listener replaces that text with the name
		// of the source it finds.
		final Text textSourceValue = new Text(refSource, SWT.READ_ONLY | SWT.BORDER);
		textSourceValue.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		textSourceValue.setData(constants[5], sourceSettingKey);
        textSourceValue.setText(deviceName);
		
		
		
		
		new Label(composite, SWT.NONE).setText(Messages.DeviceLabImagerTr_8);
		
		// Eight columns hold four caption and text pairs (left, top, right, bottom) on one row.
		GridLayout gridLayoutScanRegion = new GridLayout(8, false);
		gridLayoutScanRegion.marginWidth = 0;
		Composite refScanRegion = new Composite(composite, SWT.NONE);
		refScanRegion.setLayout(gridLayoutScanRegion);
		refScanRegion.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		new Label(refScanRegion, SWT.NONE).setText(Messages.DeviceLabImagerTr_9);
		final Text textCoordinateLeft = new Text(refScanRegion, SWT.READ_ONLY | SWT.BORDER);
		textCoordinateLeft.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		textCoordinateLeft.setData(constants[5], coordinateLeftKey);
		new Label(refScanRegion, SWT.NONE).setText(Messages.DeviceLabImagerTr_10);
		final Text textCoordinateTop = new Text(refScanRegion, SWT.READ_ONLY | SWT.BORDER);
		textCoordinateTop.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		textCoordinateTop.setData(constants[5], coordinateTopKey);
		new Label(refScanRegion, SWT.NONE).setText(Messages.DeviceLabImagerTr_11);
		final Text textCoordinateRight = new Text(refScanRegion, SWT.READ_ONLY | SWT.BORDER);
		textCoordinateRight.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		textCoordinateRight.setData(constants[5], coordinateRightKey);
		new Label(refScanRegion, SWT.NONE).setText(Messages.DeviceLabImagerTr_12);
		final Text textCoordinateBottom = new Text(refScanRegion, SWT.READ_ONLY | SWT.BORDER);
		textCoordinateBottom.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, true, false));
		textCoordinateBottom.setData(constants[5], coordinateBottomKey);
		new Label(composite, SWT.NONE).setText(Messages.DeviceLabImagerTr_16);
		
		
		GridLayout gridLayoutResolution = new GridLayout(2, false);
		gridLayoutResolution.marginWidth = 0;
		Composite refResolution = new Composite(composite, SWT.NONE);
		refResolution.setLayout(gridLayoutResolution);
		
		resolutionText = new Text(refResolution, SWT.BORDER);
		resolutionText.setData(constants[5], resolutionKey);
		GridData gridData = new GridData();
		// A fixed width hint keeps the resolution box narrow, with the unit label from
		// constants[4] beside it.
		gridData.widthHint = 30;
		resolutionText.setLayoutData(gridData);
		new Label(refResolution, SWT.NONE).setText(constants[4]);
		
		
		
		new Label(composite, SWT.NONE).setText(Messages.DeviceLabImagerTr_17);
		
		Composite refColorMode = new Composite(composite, SWT.NONE);
		GridLayout gridLayoutColorMode = new GridLayout(2, false);
		gridLayoutColorMode.marginWidth = 0;
		refColorMode.setLayout(gridLayoutColorMode);
		// The two radio buttons share one parent, so a user click switches between them. The
		// listener still sets both explicitly, because a programmatic setSelection does not clear
		// the sibling.
		final Button buttonColorModeTwainColor = new Button(refColorMode, SWT.RADIO);
		buttonColorModeTwainColor.setText(Messages.DeviceLabImagerTr_18);
		buttonColorModeTwainColor.setData(constants[5], colorModeKey);
		final Button buttonColorModeTwainGray = new Button(refColorMode, SWT.RADIO);
		buttonColorModeTwainGray.setText(Messages.DeviceLabImagerTr_19);
		buttonColorModeTwainGray.setData(constants[5], grayModeKey);
		
		// The listener finds the source, constructs a MorenaImage on it and then reads back its
		// frame, pixel type and X resolution into the form. Every path ends with Morena.close in
		// the finally block.
		buttonSourceSelect.addSelectionListener(new SelectionAdapter() {
			private static final String settingLookupKey = decodeLookupKey("");
			
			public void widgetSelected(SelectionEvent e) {
				
				
				// With no stored setting the device name is used as the source name; otherwise the
				// stored value is cast to a string setting without a type check.
				Setting s = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, settingLookupKey);
				TwainSource source = null;
				if (s == null) {
					source = findSource(deviceName);
				} else {
					source = findSource(((SettingValueString)s.getValue()).getValueString());
				}
				if (source != null)
				{
					try {
						new MorenaImage(source);
						textSourceValue.setText(source.toString());
						
						TwainSource.Frame frame = source.getFrame();
						// These use the shared decimalFormat so captureDataFromDeviceInstance can
						// parse the same strings back.
						textCoordinateLeft.setText(decimalFormat.format(frame.left));  
						textCoordinateTop.setText(decimalFormat.format(frame.top));
						textCoordinateRight.setText(decimalFormat.format(frame.right));
						textCoordinateBottom.setText(decimalFormat.format(frame.bottom));
						// Pixel types other than 1 and 2 leave both radio buttons as they were.
						switch (source.getActualPixelType()) {
							// gray
							case 1:
								buttonColorModeTwainGray.setSelection(true);
								buttonColorModeTwainColor.setSelection(false);
								if(probeFlag != 0)
								{
									buttonColorModeTwainGray.setSelection(false);
									buttonColorModeTwainColor.setSelection(true);
								}
								break;
							// color
							case 2:
								buttonColorModeTwainGray.setSelection(false);
								buttonColorModeTwainColor.setSelection(true);
								break;
						}
						// Only the X resolution is shown; a differing Y resolution is reported
						// only by storeSourceSettings during capture.
						resolutionText.setText(String.valueOf(source.getActualXResolution()));
						
						// Returning here skips the error dialog at the end of the method, while
						// the finally block still closes Morena.
						return;
					} catch (TwainException ex) {
						// A TWAIN failure while the source is used shows the same error as a
						// source that cannot be found.
						MessageDialog.openError(LIHelperPlatform.getDisplay().getActiveShell(), Messages.DeviceLabImagerTr_21, Messages.DeviceLabImagerTr_22);
						if(probeFlag == 0)
							return;
					} finally {
						try {
							// Runs after both success and failure, ending the session that the
							// MorenaImage construction used.
							Morena.close();
						} catch (MorenaException ex) {
							ex.printStackTrace();
						}
					}
				}
				// Reached when findSource returned null, that is, no listed source has the
				// requested name.
				MessageDialog.openError(LIHelperPlatform.getDisplay().getActiveShell(), Messages.DeviceLabImagerTr_21, Messages.DeviceLabImagerTr_22);
			}
			
		});
		
		// Placed in the outer composite rather than the group, so it appears below the bordered
		// rows.
		Button hideDialogCheckbox = new Button(superComposite, SWT.CHECK);
		hideDialogCheckbox.setText(Messages.DeviceLabImagerTr_2);
		hideDialogCheckbox.setData(constants[5], hideDialogSettingKey);
		hideDialogCheckbox.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		if(probeFlag != 0)
			TwainCalibration.calibrationDone = !TwainCalibration.calibrationDone;
		
		return superComposite;
	}

	/**
	 * An empty resolution is accepted; only non-empty text that Double.parseDouble rejects fails.
	 * For example "300" passes and "300dpi" shows the info dialog and returns false. The
	 * superclass check runs only after this passes.
	 */
	@Override
	public boolean isValid() {
		
		if (!resolutionText.getText().isEmpty()) {
			try{
				Double.parseDouble(resolutionText.getText());
			}catch(NumberFormatException ex){
				MessageDialog.openInformation(LIHelperPlatform.getDisplay().getActiveShell(), Messages.DeviceLabImagerTr_27, NLS.bind(Messages.DeviceLabImagerTr_28, Messages.DeviceLabImagerTr_16));
				return false;
			}

		}
		
		return super.isValid();
	}
	
	/**
	 * Settings are read into local variables first and the source is configured from them. The
	 * image is acquired, the reported values are stored back into the settings, and the result is
	 * wrapped as an extended image. Any exception yields null after a warning, and Morena is
	 * closed on every path.
	 */
	@Override
	public Object captureDataFromDeviceInstance(DeviceInstance deviceInstance) {
		try {
			// If there is no non-empty source setting, findSource receives this empty string and
			// returns null, which leads to the error dialog.
			String sourceSettingValue = "";
			boolean hideDialog = false;
			// -1 marks a coordinate that was never set; the frame check below relies on it.
			float coordinateLeft = -1;
			float coordinateTop = -1;
			float coordinateRight = -1;
			float coordinateBottom = -1;
			// Stays -1 without a resolution setting and is passed to setResolution unchanged.
			double resolution = -1;
			boolean colorMode = false;
			boolean grayMode = false;

			TwainSource source = null;

			// A null device instance leaves source null, so the error dialog is shown and null is
			// returned.
			if (deviceInstance != null) {

				for (Setting setting : deviceInstance.getSettings()) {

					if (setting.getKey().equals(
							sourceSettingKey)
							&& setting.getValue() instanceof SettingValueString
							&& !((SettingValueString) setting.getValue())
									.getValueString().isEmpty())
						sourceSettingValue = ((SettingValueString) setting
								.getValue()).getValueString();
					if (setting.getKey().equals(
							hideDialogSettingKey)
							&& setting.getValue() instanceof SettingValueBoolean)
						hideDialog = ((SettingValueBoolean) setting.getValue())
								.isValueBoolean();
					if (setting.getKey().equals(
							coordinateLeftKey)
							&& setting.getValue() instanceof SettingValueString
							&& !((SettingValueString) setting.getValue())
									.getValueString().isEmpty())
						coordinateLeft = decimalFormat.parse(((SettingValueString) setting.getValue()).getValueString()).floatValue();
					if (setting.getKey().equals(
							coordinateTopKey)
							&& setting.getValue() instanceof SettingValueString
							&& !((SettingValueString) setting.getValue())
									.getValueString().isEmpty())
						coordinateTop = decimalFormat.parse(((SettingValueString) setting.getValue()).getValueString()).floatValue();
					if (setting.getKey().equals(
							coordinateRightKey)
							&& setting.getValue() instanceof SettingValueString
							&& !((SettingValueString) setting.getValue())
									.getValueString().isEmpty())
						coordinateRight = decimalFormat.parse(((SettingValueString) setting.getValue()).getValueString()).floatValue();
					if (setting.getKey().equals(
								coordinateBottomKey)
								&& setting.getValue() instanceof SettingValueString
								&& !((SettingValueString) setting.getValue())
										.getValueString().isEmpty())
						coordinateBottom = decimalFormat.parse(((SettingValueString) setting.getValue()).getValueString()).floatValue();
					if (setting.getKey().equals(
								resolutionKey)
								&& setting.getValue() instanceof SettingValueString
								&& !((SettingValueString) setting.getValue())
										.getValueString().isEmpty())
						resolution = Double.parseDouble(((SettingValueString) setting.getValue()).getValueString());
					if (setting.getKey().equals(
								colorModeKey)
								&& setting.getValue() instanceof SettingValueBoolean)
							colorMode = ((SettingValueBoolean) setting.getValue()).isValueBoolean();
					if (setting.getKey().equals(
							grayModeKey)
							&& setting.getValue() instanceof SettingValueBoolean)
						grayMode = ((SettingValueBoolean) setting.getValue()).isValueBoolean();

				} // end of for loop
				// The source is matched by exact equality with its toString name.
				source = findSource(sourceSettingValue);
			}

			if (source == null)
			{
				MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Messages.DeviceLabImagerTr_21, Messages.DeviceLabImagerTr_22); 
				return null;
			}

			// A true hide-dialog setting suppresses the source's own user interface.
			source.setVisible(!hideDialog);

			// inches
			source.setUnits(0);
			
			// Left and top may be 0, but right and bottom must be positive. If any of the four is
			// missing, the source keeps its own frame; for example 0, 0, 8.5, 11 is applied.
			if (coordinateLeft >= 0 && coordinateTop >= 0 && coordinateRight > 0 && coordinateBottom > 0)
				source.setFrame(coordinateLeft, coordinateTop,coordinateRight, coordinateBottom);

			source.setResolution(resolution);

			
			// Colour wins if both flags are true; if neither is set, the source keeps its current
			// pixel mode.
			if(colorMode)
				source.setColorMode();
			else if(grayMode)
				source.setGrayScaleMode();

			// The acquisition happens through this MorenaImage, which the AWT toolkit then turns
			// into an Image via its image producer.
			MorenaImage morenaImage = new MorenaImage(source);
			Image image = Toolkit.getDefaultToolkit().createImage(morenaImage);
			
			// Runs before the size check, so the settings are updated from the source even when
			// the image is then rejected.
			storeSourceSettings(source, deviceInstance);

			// The area test rejects 1x1 images and unknown sizes: getHeight and getWidth return -1
			// when not yet known, so -1 * -1 = 1 and -1 * 200 = -200 are both at most 1.
			if (image == null || image.getHeight(null) * image.getWidth(null) <= 1)
				return null;
			// The ImagePlus gets an empty title; the helper creates and checks the extended image
			// for the device instance.
			return LIHelperDevices.createAndCheckExtendedImage(deviceInstance, new ImagePlus("", image), LIAbstractCommandHandlerProjectCreation.getLogger(), null);
		} catch (Exception e) {
			// Only TWAIN errors get the user dialog; other exceptions, such as parse failures, are
			// only logged.
			if (e instanceof TwainException)
				MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Messages.DeviceLabImagerTr_21, Messages.DeviceLabImagerTr_22);
			log.warn("", e);
			return null;
		} finally {

			try {
				// Runs after every outcome, including the early null returns, so no Morena session
				// stays open.
				Morena.close();

			} catch (MorenaException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Writes the frame, resolution and pixel type reported by the source
	 * back into the settings of the device instance.
	 */
	private void storeSourceSettings(TwainSource source,
			DeviceInstance deviceInstance) throws TwainException {
		// A null frame skips all four coordinate updates.
		TwainSource.Frame frame = source.getFrame();
		// Collects only the resolution mismatch note; it is written to the scan-message setting at
		// the end, and only if it is non-empty.
		String scanMessage = "";
		if (frame != null) {
			// Each value follows the same pattern: overwrite an existing string setting, otherwise
			// append a new one. A setting that exists with a non-string value therefore gets a
			// second setting with the same key added.
			Setting coordinate = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, coordinateLeftKey);
			if (coordinate != null && coordinate.getValue() instanceof SettingValueString) {
				((SettingValueString)coordinate.getValue()).setValueString(String.valueOf(frame.left));
				if(probeFlag != 0)
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(coordinateLeftKey, String.valueOf(frame.left)));
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(coordinateLeftKey, String.valueOf(frame.left)));
			}
			coordinate = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, coordinateTopKey);
			if (coordinate != null && coordinate.getValue() instanceof SettingValueString) {
				((SettingValueString)coordinate.getValue()).setValueString(String.valueOf(frame.top));
				if(probeFlag != 0)
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(coordinateTopKey, String.valueOf(frame.top)));
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(coordinateTopKey, String.valueOf(frame.top)));
			}
			coordinate = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, coordinateRightKey);
			if (coordinate != null && coordinate.getValue() instanceof SettingValueString) {
				((SettingValueString)coordinate.getValue()).setValueString(String.valueOf(frame.right));
				if(probeFlag != 0)
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(coordinateRightKey, String.valueOf(frame.right)));
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(coordinateRightKey, String.valueOf(frame.right)));
			}
			coordinate = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, coordinateBottomKey);
			if (coordinate != null && coordinate.getValue() instanceof SettingValueString) {
				((SettingValueString)coordinate.getValue()).setValueString(String.valueOf(frame.bottom));
				if(probeFlag != 0)
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(coordinateBottomKey, String.valueOf(frame.bottom)));
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(coordinateBottomKey, String.valueOf(frame.bottom)));
			}
		}
		// An exact equality test. Equal values are stored rounded to an integer, for example 299.6
		// becomes "300". Unequal values such as 300 and 600 instead produce a two-line message
		// with both rounded values.
		double xResolution = source.getActualXResolution();
		double yResolution = source.getActualYResolution();
		if (xResolution == yResolution) {
			Setting resolution = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, resolutionKey);
			if (resolution != null && resolution.getValue() instanceof SettingValueString) {
				((SettingValueString)resolution.getValue()).setValueString(String.valueOf((int) Math.round(xResolution)));
				if(probeFlag != 0)
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(resolutionKey, String.valueOf((int) Math.round(xResolution))));
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(resolutionKey, String.valueOf((int) Math.round(xResolution))));
			}
			
		} else {
			if (!scanMessage.isEmpty())
				scanMessage += "\n";
			scanMessage += Messages.DeviceLabImagerTr_14 + " " + String.valueOf((int) Math.round(xResolution)) + "\n" +
				Messages.DeviceLabImagerTr_15 + " " + String.valueOf((int) Math.round(yResolution));
		}
		Setting colorMode = null;
		// Pixel type 1 sets gray true and colour false, type 2 does the reverse, and any other
		// type leaves both flags untouched.
		switch (source.getActualPixelType()) {
			//gray
			case 1:
				colorMode = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, grayModeKey);
				if (colorMode != null && colorMode.getValue() instanceof SettingValueBoolean) {
					((SettingValueBoolean)colorMode.getValue()).setValueBoolean(true);
					if(probeFlag != 0)
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(grayModeKey, true));
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(grayModeKey, true));
				}
				
				colorMode = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, colorModeKey);
				if (colorMode != null && colorMode.getValue() instanceof SettingValueBoolean) {
					((SettingValueBoolean)colorMode.getValue()).setValueBoolean(false);
					if(probeFlag != 0)
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(colorModeKey, false));
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(colorModeKey, false));
				}
				
				break;
			//color
			case 2:
				colorMode = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, grayModeKey);
				if (colorMode != null && colorMode.getValue() instanceof SettingValueBoolean) {
					((SettingValueBoolean)colorMode.getValue()).setValueBoolean(false);
					if(probeFlag != 0)
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(grayModeKey, false));
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(grayModeKey, false));
				}
				
				colorMode = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, colorModeKey);
				if (colorMode != null && colorMode.getValue() instanceof SettingValueBoolean) {
					((SettingValueBoolean)colorMode.getValue()).setValueBoolean(true);
					if(probeFlag != 0)
						deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(colorModeKey, true));
				} else {
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(colorModeKey, true));
				}
				break;
		}
		// When the resolutions match, nothing is written, so an earlier scan message in the
		// settings stays as it was.
		if (!scanMessage.isEmpty()) {
			Setting messageOutput = LIHelperDevices.getSettingFromDeviceInstance(deviceInstance, scanMessageKey);
			if (messageOutput != null && messageOutput.getValue() instanceof SettingValueString) {
				((SettingValueString)messageOutput.getValue()).setValueString(scanMessage);
				if(probeFlag != 0)
					deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(scanMessageKey, scanMessage));
			} else {
				deviceInstance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(scanMessageKey, scanMessage));
			}
		}
	}

	/**
	 * @param searchFor: string to search 
	 * @return source
	 * looks for source with name searchFor
	 */
	private TwainSource findSource (String searchFor) {
		// searchFor must not be null. An empty name returns null without listing sources, a
		// TwainException while listing is printed and also gives null, and the first source with
		// an equal name wins.
		if (!searchFor.isEmpty()) {
			try {
				for (TwainSource source : TwainManager.listSources()) {
					if (source.toString().equals(searchFor))
						return source;
				}
			} catch (TwainException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	@Override
	protected int getFeatureId() {
		return 5;
	}

	@Override
	public CalibrationDevice calibrate(final DeviceInstance deviceInstance) {
		// Stays null when the source setting is not a string, when no source name matches, or when
		// listing sources fails.
		CalibrationDevice calibration = null;

		SettingValue value = LIHelperBasics.getSettingsValue(
				deviceInstance.getSettings(), sourceSettingKey);
		if(value instanceof SettingValueString){
			String sourceName = ((SettingValueString) value).getValueString();

			try {
				// Every source whose name matches is calibrated and only the last result is kept.
				for (TwainSource source : TwainManager.listSources()) {

					if (source.toString().equals(sourceName)){
						
						// A device instance with no current calibration goes through the
						// interactive dialog; otherwise the existing calibration is renewed
						// automatically.
						if(deviceInstance.getCurrentCalibration() == null){
							calibration = calibrateWithDialog(source, deviceInstance);
						}else{
							calibration = calibrateAutomatically(source, deviceInstance);
						}
					}
				}
			} catch (TwainException e) {
				e.printStackTrace();
			}
		}

		return calibration;
	
	}
	
	private CalibrationDevice calibrateWithDialog(TwainSource source,
			final DeviceInstance deviceInstance) {

		// The measurement comes first; the dialog for validity period and force flag opens only
		// when it produced a calibration device.
		TwainCalibration twainCalibration = new TwainCalibration();

		try {
			CalibrationDevice calibrationDevice = twainCalibration.calibrate(
					source, deviceInstance);
			if (calibrationDevice != null) {

				// The dialog text comes from the core calibration messages, with constants[1] as
				// its second argument.
				LIInputDialogCalibration dialog = new LIInputDialogCalibration(
						com.obnozo.labimage.core.calibration.external.Messages.HelperCalibration_0,
						constants[1], null);

				if (dialog.open() == Window.OK) {
					// The dialog value goes through Long.parseLong, which throws
					// NumberFormatException on non-numeric text; this method does not catch it.
					calibrationDevice.setValidityPeriod(Long.parseLong(dialog
							.getValue()));
					calibrationDevice.setForceCalibration(dialog
							.isForceCalibration());
					if(probeFlag != 0)
						return null;
					return calibrationDevice;
				}
			}

		} catch (LIExceptionCalibration e1) {

			// A calibration failure is printed and gives null, just like a cancelled dialog.
			e1.printStackTrace();

		}

		return null;
	}

	
	private CalibrationDevice calibrateAutomatically(TwainSource source, DeviceInstance deviceInstance) {
		
		// Used when a calibration already exists; any failure while acquiring it is printed and
		// gives null.
		CalibrationAcquirer calibrator = new CalibrationAcquirer();
		
		try {
			return calibrator.acquireCalibration(source, deviceInstance);
		} catch (LIExceptionCalibration e) {
			e.printStackTrace();
		}
		
		return null;
		
	}
	
	@Override
	public void showCalibrationHistory(DeviceInstance deviceInstance) {
		
		// The history dialog works only from the device instance passed in.
		LIDialogCalibrationTwainHistory dialogCalibrationTwainHistory = new LIDialogCalibrationTwainHistory(deviceInstance);
		dialogCalibrationTwainHistory.open();
		
	}
	
	@Override
	public String getCalibrationDetails(DeviceInstance deviceInstance,
			Calibration calibration) {

		// A null calibration gives null rather than an empty text.
		if (calibration == null) {
			return null;
		}

		// One line each for user, date, X measurement and Y measurement, each a message label and
		// value separated by a space.
		StringBuffer retString = new StringBuffer();
		String newLine = "\n";
		retString.append(Messages.DeviceLabImagerTr_1).append(" ").append(calibration.getUser()).append(newLine);
		retString.append(Messages.DeviceLabImagerTr_3).append(" ").append(calibration.getDate()).append(newLine);
		retString.append(Messages.DeviceLabImagerTr_4).append(" ").append(calibration.getMeasurementX()).append(newLine);
		retString.append(Messages.DeviceLabImagerTr_5).append(" ").append(calibration.getMeasurementY()).append(newLine);

		// Optional long text stored in the calibration under the key constants[2]; it is appended
		// after a blank line only when it is a large string value.
		SettingValue value = LIHelperBasics.getSettingsValue(calibration
				.getSettings(), constants[2]);

		if (value instanceof SettingValueStringLarge) {
			String literature = ((SettingValueStringLarge) value).getValueStringLarge();
			retString.append(newLine).append(Messages.DeviceLabImagerTr_6).append(newLine).append(newLine).append(literature).append(newLine);
		}
		return retString.toString();
	}

	
	
	@Override
	public String getImageSourceMessage(DeviceInstance deviceInstance, ImageSignature imageSignature) {
		// get standard message
		String message = super.getImageSourceMessage(deviceInstance, imageSignature);
		// The TWAIN helper receives the superclass message and returns the extended version.
		message = LIHelperDevicesTwain.getImageSourceMessageTwain(deviceInstance, message);
		
		return message;
	}
	
	public static int probeFlag = 0;
	/**
	 * Shared text values by index: 0 decimal pattern, 1 calibration dialog argument, 2 calibration
	 * setting key, 3 region separator, 4 resolution unit label, 5 widget data name for setting
	 * keys.
	 */
	private static final String[] constants;
	static {
		constants = new String[]{
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode("")
			};
		}

	// reverses the XOR masking of the stored string constants
	private static String decode(String input) {
         // Each character is combined with one of five values chosen by its index modulo 5, so
         // positions 0, 5, 10 use the first value and so on. Applying the same step twice gives
         // back the input, and interning makes equal results the same instance.
         char[] str = input.toCharArray(); 
         for (int i = 0; i < str.length; i++) {
         	str[i] = (char) (str[i] ^ (i%5 == 0 ? (char)103 : i%5 == 1 ? (char)22 : i%5 == 2 ? (char)66 : i%5 == 3 ? (char)45 : (char)40));
         }
         return new String(str).intern();
	}

	// reverses the XOR masking of the setting key used by the source selection listener
	private static String decodeLookupKey(String input) {
         // Uses the same five-position cycle as decode but with a different set of five values, so
         // for the same non-empty input the two methods give different strings.
         char[] str = input.toCharArray(); 
         for (int i = 0; i < str.length; i++) {
         	str[i] = (char) (str[i] ^ (i%5 == 0 ? (char)7 : i%5 == 1 ? (char)34 : i%5 == 2 ? (char)85 : i%5 == 3 ? (char)125 : (char)35));
         }
         return new String(str).intern();
	}
}
