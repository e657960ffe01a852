// Stand-in for the lab imaging host application (not available): helpers for calibrations and the calibration file (.lrcal).
// The file is text: "gray=" the known gray values of the wedge's steps separated by spaces, "function=" the
// name of the calibration function, one region a line as "x;y;w;h"; other lines belong to the device.
package com.obnozo.labimage.core.calibration.external;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.hibernate.Session;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValue;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueString;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueStringLarge;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.Measurements;

public final class LIHelperCalibration {
	/** Key of the calibration's parameters; the same string as the device's copy, which is empty at run time. */
	public static final String PARAMETERS_KEY = "";
	public static final String KNOWN_GRAY_VALUES_KEY = "knownGrayValues";
	public static final String MEASURED_GRAY_VALUES_KEY = "measuredGrayValues";
	public static final String FUNCTION_KEY = "function";

	private LIHelperCalibration() {
	}

	private static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	/** Asks for the calibration file's path; null on cancel. */
	public static String openDialogCalibrationLrcal() {
		InputDialog dialog = new InputDialog(shell(), "Calibration file", "Path of the calibration file (.lrcal):", "", null);
		return dialog.open() == Window.OK ? dialog.getValue() : null;
	}

	public static StringBuffer readStringBufferFromOriginal(String path) throws LIExceptionCalibration {
		try {
			return new StringBuffer(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new LIExceptionCalibration("Cannot read the calibration file " + path);
		}
	}

	public static Roi[] getRoisFromStringBuffer(StringBuffer buffer) {
		List<Roi> rois = new ArrayList<Roi>();
		for (String line : buffer.toString().split("\\R")) {
			if (line.trim().matches("\\d+;\\d+;\\d+;\\d+")) {
				int[] r = Arrays.stream(line.trim().split(";")).mapToInt(Integer::parseInt).toArray();
				rois.add(new Roi(r[0], r[1], r[2], r[3]));
			}
		}
		return rois.toArray(new Roi[0]);
	}

	private static String readLine(StringBuffer buffer, String prefix) {
		for (String line : buffer.toString().split("\\R")) {
			if (line.startsWith(prefix)) {
				return line.substring(prefix.length()).trim();
			}
		}
		return "";
	}

	private static double[] parseValues(String values) {
		return values.isEmpty() ? new double[0] : Arrays.stream(values.trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
	}

	/** The known gray values of the wedge's steps. */
	public static double[] getGrayValuesFromStringBuffer(StringBuffer buffer) {
		return parseValues(readLine(buffer, "gray="));
	}

	/** The calibration function's name (the device always passes false for the flag). */
	public static String readFunction(StringBuffer buffer, boolean mandatory) {
		return readLine(buffer, "function=");
	}

	/** The mean gray value of each region. */
	public static double[] getGrayValues(ImagePlus imp, Roi[] rois) {
		double[] values = new double[rois.length];
		for (int i = 0; i < rois.length; i++) {
			imp.setRoi(rois[i]);
			values[i] = imp.getStatistics(Measurements.MEAN).mean;
		}
		imp.deleteRoi();
		return values;
	}

	/** A calibration by the current user, now, with the regions in its parameters; no scans are kept. */
	public static CalibrationDevice createCalibrationDevice(double[] knownGrayValues, double[] measuredGrayValues,
			String function, String parameters, Roi[] rois, byte[][] scans) {
		if (getRoisFromStringBuffer(new StringBuffer(parameters)).length == 0) {
			for (Roi roi : rois) {
				java.awt.Rectangle r = roi.getBounds();
				parameters += "\n" + r.x + ";" + r.y + ";" + r.width + ";" + r.height;
			}
		}
		CalibrationDevice device = new CalibrationDevice(System.getProperty("user.name"), new Date());
		device.getSettings().add(new Setting(PARAMETERS_KEY, new SettingValueStringLarge(parameters)));
		device.getSettings().add(new Setting(KNOWN_GRAY_VALUES_KEY, new SettingValueStringLarge(join(knownGrayValues))));
		device.getSettings().add(new Setting(MEASURED_GRAY_VALUES_KEY, new SettingValueStringLarge(join(measuredGrayValues))));
		device.getSettings().add(new Setting(FUNCTION_KEY, new SettingValueString(function)));
		return device;
	}

	private static String join(double[] values) {
		return Arrays.stream(values).mapToObj(Double::toString).collect(Collectors.joining(" "));
	}

	/**
	 * Shows green when the middle step's measured value lies between the lowest and the highest measured
	 * value at a ratio inside [low, high], red otherwise.
	 */
	public static void openDialogCalibrationTrafficLight(CalibrationDevice device, float low, float high) {
		SettingValue value = LIHelperBasics.getSettingsValue(device.getSettings(), MEASURED_GRAY_VALUES_KEY);
		double[] measured = parseValues(((SettingValueStringLarge) value).getValueStringLarge());
		double min = Arrays.stream(measured).min().orElse(0), max = Arrays.stream(measured).max().orElse(0);
		double ratio = measured.length == 0 ? Double.NaN : (measured[measured.length / 2] - min) / (max - min);
		boolean green = ratio >= low && ratio <= high;
		MessageDialog.open(green ? MessageDialog.INFORMATION : MessageDialog.ERROR, shell(), "Calibration",
				String.format("Traffic light: %s%nThe middle step lies at %.2f between the darkest and the lightest step (accepted: %.2f to %.2f).",
						green ? "green" : "red", ratio, low, high), 0);
	}

	public static Calibration getCalibration(Session session, Long id) {
		return session.get(Calibration.class, id);
	}
}
