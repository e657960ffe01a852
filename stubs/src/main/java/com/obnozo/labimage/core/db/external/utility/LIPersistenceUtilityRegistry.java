// Stand-in for the lab imaging host application (not available): the registry of the host's databases. The stand-in has one.
package com.obnozo.labimage.core.db.external.utility;

public final class LIPersistenceUtilityRegistry {
	private static final LIPersistenceUtilityRegistry instance = new LIPersistenceUtilityRegistry();
	private final LIPersistenceUtility utility = new LIPersistenceUtility();

	public static LIPersistenceUtilityRegistry getInstance() {
		return instance;
	}

	/** The host's one database, whatever the id. */
	public LIPersistenceUtility getPersistenceUtility(String id) {
		return utility;
	}
}
