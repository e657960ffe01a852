// Stand-in for the lab imaging host application (not available): texts of the host's calibration part.
package com.obnozo.labimage.core.calibration.external;

public final class Messages {
	public static String Calibrate = "Calibrate";
	public static String HelperCalibration_0 = "Validity of the calibration";
	public static String CalibrationProcessFirstLabImagerTr_0 = "Charge:";
	public static String CalibrationProcessFirstLabImagerTr_4 = "The calibration file was made for another scanner.";
	public static String CalibrationProcessFirstLabImagerTr_5 = "Select the gray wedge's regions";
	public static String CalibrationProcessFirstLabImagerTr_6 = "The regions found on the\ngray wedge are drawn in red.\nTo find them again, press\n'Select profile' and drag\nover the bar beside the wedge.";
	public static String CalibrationProcessFirstLabImagerTr_7 = "Select profile";
	public static String CalibrationProcessFirstLabImagerTr_8 = "Save regions to a calibration file...";
	public static String CalibrationProcessFirstLabImagerTr_12 = "No calibration file was chosen.";
	public static String DialogCalibrationLabImagerTrInsertGrayWedge_1 = "Insert the gray wedge";
	public static String DialogCalibrationLabImagerTrInsertGrayWedge_2 = "Lay the gray wedge on the scanner as shown, then press {0}.";

	private Messages() {
	}
}
