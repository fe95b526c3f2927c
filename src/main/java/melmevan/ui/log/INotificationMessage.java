package melmevan.ui.log;

/**
 * Ce qui peut montrer une notification (info-bulle) à l'utilisateur : les affichages du module.
 */
public interface INotificationMessage {

	void showBallonTooltips(String message);
}
