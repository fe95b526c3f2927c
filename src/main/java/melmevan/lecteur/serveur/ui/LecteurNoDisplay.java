/*
 * Runs the lecteur server with no window and routes user-facing calls through an inner
 * AbstractServiceListener subclass. Message boxes, tooltips, selection requests and reader
 * settings become messages sent by that listener. Signals coming back through callBack stop,
 * restart or release the server, or drive GALSS and resource reloads. The constructor creates the
 * listener, init wires it to a communication listener and builds its task, and run starts it.
 * signalStop and signalRestart stop it and clear flag, which silences update.
 */
package melmevan.lecteur.serveur.ui;

import melmevan.core.launch.ILaunchMessage;
import melmevan.core.launch.listener.AbstractServiceListener;
import melmevan.core.launch.listener.CommunicationServiceListener;
import melmevan.core.launch.listener.NotificationQueue;
import melmevan.core.launch.service.IServiceConstante;
import melmevan.core.launch.service.LogErrService;
import melmevan.core.launch.service.ini.DSIniManager;
import melmevan.core.property.MyProperties;
import melmevan.filemanager.log.IFolder;
import melmevan.filemanager.log.ILogID;
import melmevan.filemanager.log.LogFile;
import melmevan.filemanager.log.LogManager;
import melmevan.lecteur.config.GalssManager;
import melmevan.lecteur.config.ParamLecteur;
import melmevan.lecteur.config.RessourceManager;
import melmevan.lecteur.ui.constante.ILecteurUIConstante;
import melmevan.lecteur.ui.core.ILaunchDisplay;
import melmevan.lecteur.ui.core.ILecteurServer;
import melmevan.net.server.Server;
import melmevan.table.util.FormatLigne;
import melmevan.ui.log.LogListenerService;
import melmevan.util.ByteArray;
import melmevan.util.GroupData;

import java.util.ArrayList;
import java.util.List;

public class LecteurNoDisplay implements AbstractServiceListener.IServiceCallBack,ILaunchDisplay,ILecteurUIConstante
{  
	/**
	 * Log passed to the communication listener built in init.
	 */
	public static final ILogID.LogID logUI = new ILogID.LogID("serviceui",
			20, IFolder.DumpFolder.NULL);
	/**
	 * Receives errors raised while sending log segments in traitementShowLog.
	 */
	public static final ILogID.LogID logErr = new ILogID.LogID("lectraceTraceErrUI",
			20, IFolder.DumpFolder.NULL); 
	

	LogListenerService logListenerService;
	
	private ILecteurServer core;
	/**
	 * Cleared by signalStop and signalRestart; once it is false, update does nothing.
	 */
	boolean flag = true;
	LecteurServiceListener serviceListener ;
	/**
	 * Number appended to each test tooltip, increased on every posting update.
	 */
	int cpt = 0;
	/**
	 * Read once when the object is created; when true, each update posts a numbered test tooltip.
	 */
	boolean testpost = MyProperties.getPropertyTestPost();
	
	public LecteurNoDisplay(ILecteurServer	core) 
	{
		this.core=core;
		serviceListener = new LecteurServiceListener(LogManager.getInstance().getLogFile(serv_service)); 
	}
	public void init() {
		this.logListenerService = new LogListenerService(this);
		LogFile logUiF= LogManager.getInstance().getLogFile(logUI);
		DSIniManager csiManager = DSIniManager.getInstance("desktop.ini");
		// Uses the server section of desktop.ini when it exists, otherwise falls back to port
		// 9875.
		CommunicationServiceListener csl=csiManager.getSectionServer()==null?new CommunicationServiceListener(9875,serviceListener,logUiF)
				:new CommunicationServiceListener(csiManager.getSectionServer(),serviceListener,logUiF);
		serviceListener.attach(this, csl );
		serviceListener.createTask();
	}
	
	public void registerLog() {
		LogManager.systemListener(this.logListenerService);
		LogManager.getInstance().addListener(this.logListenerService);		 
	}

	@Override
	public void run() {
		serviceListener.start();
	}
	@Override
	public void signalRestart(ILaunchMessage.EXIT_LEVEL arg) {
		// The core is asked to restart first, then the listener is stopped.
		core.restartFile(arg);
		flag =false;
		signalStop();
		
	}
	@Override
	public void signalStop() {
		flag =false;
		serviceListener.stop();
		
	}
	public boolean haveUI() {
		return false;
	}
	@Override
	public void setMessageBox(String message, String title, int cancel) {
		// The cancel argument is ignored; the message always goes out as a MESSAGEBOX.
		serviceListener.printMessage(IServiceConstante.TYPE_MESSAGE.MESSAGEBOX,message, title);
	}
	@Override
	public void setMessageBoxInfo(String message) {
		serviceListener.printMessage(IServiceConstante.TYPE_MESSAGE.MESSAGEBOX,message, "Info"); 
	}
	public void setMessageBoxError(String message) {
		serviceListener.printMessageError(message, "Erreur");
		
	}
	@Override
	public void showBallonTooltips(String message) {
		// The tooltip is both printed and queued as an INFOBULLE notification.
		serviceListener.printMessage(IServiceConstante.TYPE_MESSAGE.INFOBULLE,message);
		serviceListener.postNewMessage(new NotificationQueue.NotificationMess(IServiceConstante.TYPE_MESSAGE.INFOBULLE,message));
	}
	@Override
	public int select(String title, List<GroupData> lst, GroupData data, FormatLigne f, FormatLigne[] tabmenu) {
		 // No choice can be made without a display, so the request is reported as an error and -1
		 // is returned.
		 serviceListener.printMessageError("selection ", title);
		 return -1;
	}
	@Override
	public int select(String title, ArrayList<GroupData> lst, FormatLigne[] tablelbl) {
		 serviceListener.printMessageError("selection ", title);
		 return -1;
	}
	@Override
	public ParamLecteur getLecteur(ParamLecteur data, String title, boolean closed) {
		serviceListener.printMessageError("getLecteur ", title);
		// Returns the given settings unchanged after reporting the request as an error.
		return data;
	}
	
	/**
	 * Listener named "lecteur" that uses the enclosing core and log listener for server access,
	 * log dumps and releasing resources.
	 */
	class  LecteurServiceListener  extends AbstractServiceListener {
		
		public LecteurServiceListener(LogFile lf ) {
			super("lecteur",lf);
		}

		public Server getServer() {
			return core.getServer();
		}

		public int traitementShowLog(ByteArray []  arg , ArrayList<ByteArray> lstSend) {
			try {
				// Fills lstSend with segments of the log listener's content. A failure is written
				// to the logErr log, and the method still returns 0.
				createSegment( logListenerService,1000,lstSend);
			}catch(Exception e) {
				LogErrService.addErr(LogManager.getInstance().getLogFile(logErr),null,e);
			}
			return 0;
		}

		public int traitementService(ByteArray []lstBt,ArrayList<ByteArray> lstSend)
		{ 
						
			// Accepts every service request without handling it.
			return 0;
		}
		
		public void release() {
			core.release();
		}
	}
	public IServiceConstante.ISignalEvent[] getSignals() {
		// Declares every LECTEUR_EVENT value as a signal this callback handles.
		return  LECTEUR_EVENT.values();
	}
	public int callBack(IServiceConstante.ISignalEvent sig) {
		// The cast sits outside the try block, so a signal that is not a LECTEUR_EVENT throws
		// ClassCastException to the caller.
		LECTEUR_EVENT ev = (LECTEUR_EVENT)sig;
		try {
			switch (ev) {
			case QUIT:
				 signalStop(); 
				break;
			case STOP_SERVER:
				core.stopServer();
				break;
			case REDEMARRER:
				// Restarts the core and then stops this listener.
				core.reStart();
				signalStop();
				break;
			case START_GALSS:
				GalssManager.getInstance().startGalss();
				break;
			case STOP_GALSS:
				GalssManager.getInstance().stopGalss();
				break;
			case RELOAD_GALSS:
				GalssManager.getInstance().reloadGalss();
				break;
			case RESSLEC:
				// Core resources are released before RessourceManager reloads them.
				core.release();
				RessourceManager.getInstance().reload();
				break;
				
			default:  
				
			}
		}catch(Exception e){
			// Any exception from a handler is printed, and callBack still returns 0.
			e.printStackTrace();
		}
		
		return 0;
	}
	public void update() {
		if( flag==false ) return;
		if (testpost ){
			// The loop runs exactly once, so each update posts one tooltip: "Test - message 0",
			// then "Test - message 1" on the next call.
			for(int i=0; i < 1 ;i++) {
				showBallonTooltips("Test - message "+ cpt ++);
			}
			return;
		}
			
	}
}
