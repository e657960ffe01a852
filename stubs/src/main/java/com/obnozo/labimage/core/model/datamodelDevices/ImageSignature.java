// Stand-in for the lab imaging host application (not available): who acquired an image, and when.
package com.obnozo.labimage.core.model.datamodelDevices;

import java.util.Date;

public class ImageSignature {
	private final String user;
	private final Date date;

	public ImageSignature(String user, Date date) {
		this.user = user;
		this.date = date;
	}

	public String getUser() {
		return user;
	}

	public Date getDate() {
		return date;
	}
}
