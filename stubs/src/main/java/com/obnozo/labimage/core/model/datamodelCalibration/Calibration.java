// Stand-in for the lab imaging host application (not available): a calibration of a device instance.
package com.obnozo.labimage.core.model.datamodelCalibration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;

@Entity
public class Calibration {
	@Id
	@GeneratedValue
	private Long id;
	private String user;
	private Date date;
	private String measurementX;
	private String measurementY;
	private String comment;
	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private List<Setting> settings = new ArrayList<Setting>();

	public Calibration() {
	}

	public Calibration(String user, Date date) {
		this.user = user;
		this.date = date;
	}

	public Long getId() {
		return id;
	}

	public String getUser() {
		return user;
	}

	public Date getDate() {
		return date;
	}

	public String getMeasurementX() {
		return measurementX;
	}

	public void setMeasurementX(String measurementX) {
		this.measurementX = measurementX;
	}

	public String getMeasurementY() {
		return measurementY;
	}

	public void setMeasurementY(String measurementY) {
		this.measurementY = measurementY;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<Setting> getSettings() {
		return settings;
	}
}
