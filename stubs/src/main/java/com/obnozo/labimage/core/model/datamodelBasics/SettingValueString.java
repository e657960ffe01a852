// Stand-in for the lab imaging host application (not available): a text value.
package com.obnozo.labimage.core.model.datamodelBasics;

import javax.persistence.Entity;

@Entity
public class SettingValueString extends SettingValue {
	private String valueString;

	protected SettingValueString() {
	}

	public SettingValueString(String valueString) {
		this.valueString = valueString;
	}

	public String getValueString() {
		return valueString;
	}

	public void setValueString(String valueString) {
		this.valueString = valueString;
	}
}
