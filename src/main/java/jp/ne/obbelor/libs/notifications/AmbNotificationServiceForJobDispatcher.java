/*
 * onRunJob ignores the job object and always returns 0.
 */
package jp.ne.obbelor.libs.notifications;

public class AmbNotificationServiceForJobDispatcher
{
	public int onRunJob(Object job)
	{
		return 0;
	}
}
