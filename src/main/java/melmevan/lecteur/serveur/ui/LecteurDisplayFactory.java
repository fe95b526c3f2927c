/*
 * Builds the lecteur server's display: in LaunchService's no-display mode it creates a headless
 * LecteurNoDisplay, otherwise a ThreadDisplay with a system tray icon.
 */
package melmevan.lecteur.serveur.ui;

import melmevan.core.launch.service.LaunchService;
import melmevan.lecteur.ui.core.ILaunchDisplay;
import melmevan.lecteur.ui.core.ILecteurServer;

public class LecteurDisplayFactory {

	public static ILaunchDisplay createDisplay(ILecteurServer core){
		ILaunchDisplay display = null;
		boolean automatique=LaunchService.serverNoDisplay();
		if( automatique==true ) {
			// For LecteurNoDisplay, init must come before registerLog, because registerLog hands
			// over the logListenerService that init creates.
			display = new LecteurNoDisplay(core);	
			((LecteurNoDisplay)display).init();
			((LecteurNoDisplay)display).registerLog();
		}else {
			display = new ThreadDisplay(core);
			((ThreadDisplay)display).init();
			((ThreadDisplay)display).initSystray();
			((ThreadDisplay)display).registerLog();
			
		}
		return display;
	}
}
