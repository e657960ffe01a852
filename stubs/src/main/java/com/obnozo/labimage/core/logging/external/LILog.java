// Stand-in for the lab imaging host application (not available): the host's log.
package com.obnozo.labimage.core.logging.external;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LILog {
	private final Logger logger;

	public LILog(Class<?> owner) {
		logger = Logger.getLogger(owner.getName());
	}

	public void warn(String message, Throwable cause) {
		logger.log(Level.WARNING, message, cause);
	}
}
