// Stand-in for the lab imaging host application (not available): helpers for settings.
package com.obnozo.labimage.core.model.external.helper;

import java.util.List;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValue;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueBoolean;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueString;

public final class LIHelperBasics {
	private LIHelperBasics() {
	}

	/** The value of the first setting with that key, or null. */
	public static SettingValue getSettingsValue(List<Setting> settings, String key) {
		for (Setting setting : settings) {
			if (setting.getKey().equals(key)) {
				return setting.getValue();
			}
		}
		return null;
	}

	public static Setting createSettingAndSettingValue(String key, String value) {
		return new Setting(key, new SettingValueString(value));
	}

	public static Setting createSettingAndSettingValue(String key, boolean value) {
		return new Setting(key, new SettingValueBoolean(value));
	}
}
