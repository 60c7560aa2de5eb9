/*
 * Declares two int constants and a send and receive method pair, all with empty bodies.
 */
package jp.ne.obbelor.libs.notifications;

public class AmbGcmListenerService
{
	private static final int REQUEST_CODE = 0;
	private static final int ID_OF_NOTIFICATION = 1;

	private void sendNotification(String message, String title) {
	}

	public void onMessageReceived(Object message) {
	}
}
