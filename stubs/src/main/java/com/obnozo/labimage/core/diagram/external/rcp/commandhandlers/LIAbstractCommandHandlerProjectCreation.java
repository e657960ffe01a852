// Stand-in for the lab imaging host application (not available): the command handler that creates projects from acquired images.
package com.obnozo.labimage.core.diagram.external.rcp.commandhandlers;

import com.obnozo.labimage.core.logging.external.LILog;

public abstract class LIAbstractCommandHandlerProjectCreation {
	private static final LILog logger = new LILog(LIAbstractCommandHandlerProjectCreation.class);

	public static LILog getLogger() {
		return logger;
	}
}
