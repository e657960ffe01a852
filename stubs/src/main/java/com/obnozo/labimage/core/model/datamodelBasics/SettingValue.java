// Stand-in for the lab imaging host application (not available): the value of a setting.
package com.obnozo.labimage.core.model.datamodelBasics;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public abstract class SettingValue {
	@Id
	@GeneratedValue
	private Long id;
}
