// Stand-in for the lab imaging host application (not available): a setting of a device instance or calibration.
package com.obnozo.labimage.core.model.datamodelBasics;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToOne;

@Entity
public class Setting {
	@Id
	@GeneratedValue
	private Long id;
	private String key;
	@OneToOne(cascade = CascadeType.ALL)
	private SettingValue value;

	protected Setting() {
	}

	public Setting(String key, SettingValue value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public SettingValue getValue() {
		return value;
	}
}
