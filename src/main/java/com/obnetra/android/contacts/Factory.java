/*
 * Picks a contacts implementation by probing whether a platform class can be found: if the probe
 * succeeds, the contract-based classes are used; if anything throws, the people-based ones are
 * used instead. Managers are created lazily, kept in static fields and shared by later calls,
 * while finders are built fresh each time.
 */
package com.obnetra.android.contacts;

import com.obnetra.android.QikApp;

public final class Factory {
	private static ContactsByContractManager byContractManager;
	private static ContactsByPeopleManager byPeopleManager;

	private static ContactsByContractManager getByContractManager() {
		if (byContractManager == null) {
			byContractManager = new ContactsByContractManager(QikApp.appContext);
		}
		return byContractManager;
	}

	private static ContactsByPeopleManager getByPeopleManager() {
		if (byPeopleManager == null) {
			byPeopleManager = new ContactsByPeopleManager(QikApp.appContext);
		}
		return byPeopleManager;
	}

	public static IContactsManager newContactManager() {

		try {
			apiVersionCheck();
			return getByContractManager();
		} catch (Exception e) {
			return getByPeopleManager();
		}

	}

	public static IContactsFinder createFinder() {
		try {
			apiVersionCheck();
			// Each call returns a new finder bound to the application context.
			return new ContactsByContractFinder(QikApp.appContext);
		} catch (Exception e) {
			return new ContactsByPeopleFinder(QikApp.appContext);
		}
	}

	/**
	 * Throws when the platform lacks this class, which selects the people-based implementations.
	 * The class is only looked up, not initialized.
	 */
	private static void apiVersionCheck() throws ClassNotFoundException {
		Class.forName("android.app.WallpaperManager", false, Factory.class.getClassLoader());
	}

}
