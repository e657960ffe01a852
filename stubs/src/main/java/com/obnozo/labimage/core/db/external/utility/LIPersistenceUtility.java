// Stand-in for the lab imaging host application (not available): access to the host's database, H2 in memory through Hibernate.
package com.obnozo.labimage.core.db.external.utility;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValue;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueBoolean;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueString;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueStringLarge;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;

public class LIPersistenceUtility {
	private SessionFactory sessionFactory;

	public synchronized Session createSession() {
		if (sessionFactory == null) {
			sessionFactory = new Configuration()
					.setProperty("hibernate.connection.url", "jdbc:h2:mem:labimage;DB_CLOSE_DELAY=-1")
					.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
					.setProperty("hibernate.hbm2ddl.auto", "create")
					// KEY, VALUE, USER and DATE are reserved words in H2
					.setProperty("hibernate.globally_quoted_identifiers", "true")
					.addAnnotatedClass(Setting.class).addAnnotatedClass(SettingValue.class)
					.addAnnotatedClass(SettingValueString.class).addAnnotatedClass(SettingValueBoolean.class)
					.addAnnotatedClass(SettingValueStringLarge.class).addAnnotatedClass(Calibration.class)
					.addAnnotatedClass(CalibrationDevice.class).buildSessionFactory();
		}
		return sessionFactory.openSession();
	}
}
