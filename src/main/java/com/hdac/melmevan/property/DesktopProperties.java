package com.hdac.melmevan.property;

import melmevan.core.launch.service.ini.ServiceProperties;
import melmevan.core.property.MyProperties;

/**
 * Réglages du client de bureau lus dans desktop.properties.
 */
public class DesktopProperties {

	public static final String DESKTOP_PROPERTIES = "desktop.properties";

	/**
	 * Tray fix-up level (key tray.fix): 0 none, 1 wait for the system tray, 2 also clear the old
	 * tray icons.
	 */
	public static int fixTray() {
		ServiceProperties prop = new ServiceProperties(DESKTOP_PROPERTIES);
		prop.loadRoot(MyProperties.getModuleDir());
		return prop.findAllUsersInt("tray.fix", 0);
	}
}
