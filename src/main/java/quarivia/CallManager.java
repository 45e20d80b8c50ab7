package quarivia;

/**
 * The SIP engine thread that the window, ChatFrame and SipCore hold as mainthread.
 */
public class CallManager extends Thread
{
}
