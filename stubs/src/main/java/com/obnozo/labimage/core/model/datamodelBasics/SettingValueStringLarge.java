// Stand-in for the lab imaging host application (not available): a long text value.
package com.obnozo.labimage.core.model.datamodelBasics;

import javax.persistence.Entity;
import javax.persistence.Lob;

@Entity
public class SettingValueStringLarge extends SettingValue {
	@Lob
	private String valueStringLarge;

	protected SettingValueStringLarge() {
	}

	public SettingValueStringLarge(String valueStringLarge) {
		this.valueStringLarge = valueStringLarge;
	}

	public String getValueStringLarge() {
		return valueStringLarge;
	}
}
