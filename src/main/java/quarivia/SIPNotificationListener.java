package quarivia;

/**
 * Receives each notification of the SIP stack, parsed, as set with
 * SipStackWrapper.setNotificationListener.
 */
public interface SIPNotificationListener
{
	/**
	 * Called on the thread that queued the notification, after it was queued. What it throws is
	 * logged there and not passed on.
	 */
	void onNotification(SIPNotification notification);
}
