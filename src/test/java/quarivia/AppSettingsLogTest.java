/*
 * Tests the asynchronous logger in AppSettings: lines at or below logLevel reach logQueue in call
 * order and only once, and a stop request ends the logger thread without waiting out its poll.
 * Lines arrive from the logger thread, so both tests poll the queue with short sleeps and drain it
 * under the queue's own lock.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppSettingsLogTest {

	/** Drains the log queue the way SipStackWrapper.getLogs does. */
	static List<String> drain(AppSettings s) {
		// Copying and clearing under the queue's lock keeps the logger thread from adding a line
		// between the two steps, which would lose it.
		synchronized (s.logQueue) {
			List<String> lines = new ArrayList<>(s.logQueue);
			s.logQueue.clear();
			return lines;
		}
	}

	@Test
	void linesAtOrBelowTheLevelComeBackOnceInOrder() throws Exception {
		AppSettings s = new AppSettings();
		s.logLevel = 3;
		s.logPolling = 1;
		s.log(1, "EVENT,first");
		s.log(4, "EVENT,too detailed");
		s.log(3, "EVENT,second");
		s.log(2, "EVENT,third");
		// Waits up to 2 s for three lines, then another 100 ms so that a wrongly queued level-4
		// line would also show in the count.
		for (int i = 0; i < 100 && s.logQueue.size() < 3; i++) Thread.sleep(20);
		Thread.sleep(100);
		List<String> lines = drain(s);
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(0).endsWith(" 1 EVENT,first"), lines.get(0));
		assertTrue(lines.get(1).endsWith(" 3 EVENT,second"), lines.get(1));
		assertTrue(lines.get(2).endsWith(" 2 EVENT,third"), lines.get(2));
		Thread.sleep(100);
		assertEquals(0, drain(s).size());
	}

	@Test
	void aStopRequestWakesTheWaitingLogger() throws Exception {
		AppSettings s = new AppSettings();
		s.logLevel = 5;
		s.logPolling = 1;
		s.log(2, "EVENT,start");
		for (int i = 0; i < 100 && s.logQueue.size() < 1; i++) Thread.sleep(20);
		Thread.sleep(50);
		long t = System.currentTimeMillis();
		// The assertion below allows under 1 s for the stop and join, so the stop must wake a
		// logger that would otherwise sleep through its 2 s poll.
		s.logThread.requestStop();
		s.logThread.join(3000);
		assertTrue(System.currentTimeMillis() - t < 1000, "the stop waited for the 2 s poll");
		assertEquals(1, drain(s).size());
	}
}
