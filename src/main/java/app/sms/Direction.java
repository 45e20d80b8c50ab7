/*
 * Marks an SmsMessage2 record as inbound or outbound, fixed at construction.
 */
package app.sms;

public enum Direction {
    Inbound,
    Outbound
}
