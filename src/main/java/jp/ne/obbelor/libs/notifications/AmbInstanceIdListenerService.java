/*
 * Declares onTokenRefresh, whose empty body has no effect.
 */
package jp.ne.obbelor.libs.notifications;

public class AmbInstanceIdListenerService
{
	public void onTokenRefresh()
	{
	}
}
