package melmevan.ins.core.ws;

/**
 * Notifications du client INS.
 */
public interface ITooltips {
	void showTooltips(String message);

	void logErr(Throwable e);
}
