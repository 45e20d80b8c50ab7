package quarivia;

/**
 * One queued log line for the LogQueueThread.
 */
public class LogEntry {
	/**
	 * Fields start empty rather than null, so they can be printed without checks.
	 */
	public int level = 0;
	public String message = "";
	public String details = "";
}
