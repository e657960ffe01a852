/*
 * Holds the TWAIN device's user-visible texts. The static block runs NLS.initializeMessages once,
 * when the class first loads. That call fills each public static String field from the properties
 * bundle named by BUNDLE_NAME, matching each key to a field name.
 */
package com.obnozo.labimage.devices.obnozo.labimager.tr.external;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized texts of the TWAIN device.
 */
public class Messages extends NLS {
	/**
	 * Base name of the properties bundle; it must match the bundle's package and file name, or no
	 * field gets its text.
	 */
	private static final String BUNDLE_NAME = "com.obnozo.labimage.devices.obnozo.labimager.tr.external.messages"; //$NON-NLS-1$
	/**
	 * Field names are the bundle's keys, with gaps in the numbering; a field added here needs a
	 * key of the same name in the properties file.
	 */
	public static String DeviceLabImagerTr_0;
	public static String DeviceLabImagerTr_1;
	public static String DeviceLabImagerTr_2;
	public static String DeviceLabImagerTr_3;
	public static String DeviceLabImagerTr_4;
	public static String DeviceLabImagerTr_5;
	public static String DeviceLabImagerTr_6;
	public static String DeviceLabImagerTr_8;
	public static String DeviceLabImagerTr_9;
	public static String DeviceLabImagerTr_10;
	public static String DeviceLabImagerTr_11;
	public static String DeviceLabImagerTr_12;
	public static String DeviceLabImagerTr_13;
	public static String DeviceLabImagerTr_14;
	public static String DeviceLabImagerTr_15;
	public static String DeviceLabImagerTr_16;
	public static String DeviceLabImagerTr_17;
	public static String DeviceLabImagerTr_18;
	public static String DeviceLabImagerTr_19;
	public static String DeviceLabImagerTr_21;
	public static String DeviceLabImagerTr_22;
	public static String DeviceLabImagerTr_24;
	public static String DeviceLabImagerTr_25;
	public static String DeviceLabImagerTr_26;
	public static String DeviceLabImagerTr_27;
	public static String DeviceLabImagerTr_28;
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Never instantiated: the class only holds static fields.
	 */
	private Messages() {
	}
}
