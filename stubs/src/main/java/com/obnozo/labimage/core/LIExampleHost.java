// Stand-in for the lab imaging host application (not available): a short example host that does the host's
// part for the TWAIN device. It starts the plug-in in an embedded OSGi framework and shows the device's
// settings page, its description rows and a button for each of the device's jobs.
package com.obnozo.labimage.core;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.hibernate.Session;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.obnozo.labimage.core.db.external.utility.LIPersistenceUtilityRegistry;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ExtendedImage;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;
import com.obnozo.labimage.devices.obnozo.labimager.tr.Activator;
import com.obnozo.labimage.devices.obnozo.labimager.tr.LabImagerTwainDevice;

import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

public class LIExampleHost {
	/** The key of the widgets' setting keys; the same string as the device's copy, which is empty at run time. */
	static final String DATA_KEY = "";

	public static void main(String[] args) throws Exception {
		Display display = Display.getDefault();
		Framework framework = new EquinoxFactory().newFramework(
				Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
		framework.start();
		BundleContext context = framework.getBundleContext();
		Activator activator = new Activator();
		activator.start(context);

		LabImagerTwainDevice device = new LabImagerTwainDevice();
		DeviceInstance instance = new DeviceInstance();
		TwainSource[] sources = TwainManager.listSources();
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(LabImagerTwainDevice.sourceSettingKey,
				sources.length > 0 ? sources[0].toString() : ""));

		Shell shell = new Shell(display);
		shell.setText("Lab imaging host (example): TWAIN device");
		shell.setLayout(new GridLayout());
		Composite page = device.getSettingsComposite(shell, instance);
		Label rows = new Label(shell, SWT.WRAP);
		rows.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		Runnable showRows = () -> {
			StringBuilder text = new StringBuilder("Settings:");
			for (String[] row : device.getDeviceSettingsWithDescription(instance.getSettings()).values()) {
				text.append('\n').append(row[0]).append(": ").append(row[1]);
			}
			rows.setText(text.toString());
			shell.pack();
		};
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new RowLayout());
		button(buttons, "Apply", () -> {
			if (device.isValid()) {
				instance.getSettings().clear();
				collect(page, instance.getSettings());
			}
		}, showRows);
		button(buttons, "Capture", () -> {
			Object result = device.captureDataFromDeviceInstance(instance);
			if (result instanceof ExtendedImage) {
				ExtendedImage image = (ExtendedImage) result;
				MessageDialog.openInformation(shell, "Capture", image.getImagePlus().getWidth() + " x "
						+ image.getImagePlus().getHeight() + " pixels\n\n" + device.getImageSourceMessage(instance, image.getSignature()));
			} else {
				MessageDialog.openInformation(shell, "Capture", "No image came back.");
			}
		}, showRows);
		button(buttons, "Calibrate", () -> {
			CalibrationDevice calibration = device.calibrate(instance);
			if (calibration != null) {
				Session session = LIPersistenceUtilityRegistry.getInstance().getPersistenceUtility(DATA_KEY).createSession();
				session.beginTransaction();
				session.save(calibration);
				session.getTransaction().commit();
				session.close();
				instance.setCurrentCalibration(calibration);
				instance.getCalibrations().add(calibration);
			}
			MessageDialog.openInformation(shell, "Calibrate", calibration != null ? "The calibration was saved and is now current." : "No calibration came back.");
		}, showRows);
		button(buttons, "History", () -> device.showCalibrationHistory(instance), showRows);
		button(buttons, "Details", () -> {
			String details = device.getCalibrationDetails(instance, instance.getCurrentCalibration());
			MessageDialog.openInformation(shell, "Details", details != null ? details : "No current calibration.");
		}, showRows);
		showRows.run();
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		activator.stop(context);
		framework.stop();
		framework.waitForStop(10000);
		display.dispose();
		System.exit(0);
	}

	private static void button(Composite parent, String text, Runnable action, Runnable after) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		button.addListener(SWT.Selection, event -> {
			try {
				action.run();
			} catch (RuntimeException e) {
				MessageDialog.openError(parent.getShell(), text, "The device failed: " + e);
			}
			after.run();
		});
	}

	/** One setting per widget that the device tagged, read with the shared data key. */
	private static void collect(Control control, List<Setting> settings) {
		Object key = control.getData(DATA_KEY);
		if (key instanceof String && control instanceof Text) {
			settings.add(LIHelperBasics.createSettingAndSettingValue((String) key, ((Text) control).getText()));
		} else if (key instanceof String && control instanceof Button) {
			settings.add(LIHelperBasics.createSettingAndSettingValue((String) key, ((Button) control).getSelection()));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, settings);
			}
		}
	}
}
