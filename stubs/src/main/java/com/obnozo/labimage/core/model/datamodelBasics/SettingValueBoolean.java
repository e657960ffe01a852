// Stand-in for the lab imaging host application (not available): a yes/no value.
package com.obnozo.labimage.core.model.datamodelBasics;

import javax.persistence.Entity;

@Entity
public class SettingValueBoolean extends SettingValue {
	private boolean valueBoolean;

	protected SettingValueBoolean() {
	}

	public SettingValueBoolean(boolean valueBoolean) {
		this.valueBoolean = valueBoolean;
	}

	public boolean isValueBoolean() {
		return valueBoolean;
	}

	public void setValueBoolean(boolean valueBoolean) {
		this.valueBoolean = valueBoolean;
	}
}
