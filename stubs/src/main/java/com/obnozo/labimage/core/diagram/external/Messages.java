// Stand-in for the lab imaging host application (not available): texts of the host's diagram part.
package com.obnozo.labimage.core.diagram.external;

public final class Messages {
	public static String DialogTwainCalibration_9 = "Gray value (scanner)";
	public static String DialogCalibrationTwainDefaultRoutine_0 = "Optical density (gray wedge)";

	private Messages() {
	}
}
