/*
 * Starts the phone in a child JVM through this class's main. The child waits for startup, reads
 * fields and drives a few controls on the Swing thread, prints the results as tagged lines and
 * then closes the main window. The start helper launches the child with user.home in a temp
 * folder, waits up to 30 s for it to exit and returns its output lines; the exit code must be 0.
 * The test runs the child twice in the same folder: first with a config file and command-line
 * settings, then with neither, to check that the first run's saved settings come back.
 */
package quarivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the phone as its main does, in a child JVM under the test's display. */
class PhoneStartTest {

	/** The child: starts the phone, reports the fields and the Logs window, then closes the window. */
	public static void main(String[] args) throws Exception {
		QuariVia.main(args);
		// Waits up to 200 × 50 ms = 10 s for the instance to exist and its inittimerdone count to
		// reach 3 before reading any field.
		for (int i = 0; i < 200 && (QuariVia.appletx == null || QuariVia.appletx.inittimerdone < 3); i++) Thread.sleep(50);
		QuariVia p = QuariVia.appletx;
		StringBuilder out = new StringBuilder();
		// Components are read and clicked on the event thread; invokeAndWait keeps the output in
		// order.
		SwingUtilities.invokeAndWait(() -> {
			out.append("FIELDS ").append(p.GetFieldServer()).append('|').append(p.GetFieldUsername())
				.append('|').append(p.GetFieldDisplayname()).append('\n');
			p.jButton16.doClick();
			out.append("CONTROLS ").append(p.jScrollPane1.isVisible()).append(' ').append(p.jButton29.isVisible());
			// A setting line typed into the text area and applied through button3 is expected to
			// set dtmfMode, 2 in the first run.
			p.jTextArea1.setText("dtmfmode=2");
			p.button3.dispatchEvent(new ActionEvent(p.button3, ActionEvent.ACTION_PERFORMED, ""));
			p.jButton29.doClick();
			out.append(' ').append(p.common.dtmfMode).append(' ').append(p.jTextArea1.getText().contains(", MAC "));
			// button4's action is expected to leave the text area empty.
			p.button4.dispatchEvent(new ActionEvent(p.button4, ActionEvent.ACTION_PERFORMED, ""));
			out.append(' ').append(p.jTextArea1.getText().isEmpty()).append('\n');
			// Records jButton13's visibility and caption, and whether the username text colour
			// still differs from its background after the unknown colour name given in the first
			// run.
			out.append("LOOK ").append(p.jButton13.isVisible()).append(' ').append(p.jButton13.getText()).append(' ')
				.append(!p.field_username.getForeground().equals(p.field_username.getBackground())).append('\n');
		});
		// Gives the Logs window time to appear before it is read.
		Thread.sleep(1200);
		SwingUtilities.invokeAndWait(() -> out.append("LOGS ").append(p.logframe.isVisible()).append(' ')
			.append(p.logframe.logArea.getText().contains("QuariVia init (from")).append('\n'));
		System.out.print(out);
		System.out.flush();
		// If closing the window does not end the process within 20 s, STILL RUNNING shows up in
		// the output that the parent prints when its checks fail.
		SwingUtilities.invokeLater(() -> QuariVia.mainframe.dispatchEvent(
			new WindowEvent(QuariVia.mainframe, WindowEvent.WINDOW_CLOSING)));
		Thread.sleep(20000);
		System.out.println("STILL RUNNING");
	}

	static List<String> start(Path dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
			"-Duser.home=" + dir, "-cp", System.getProperty("java.class.path"), PhoneStartTest.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// Fails when the child is still alive after 30 s.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS), "closing the window did not end the process");
		// stdout and stderr are merged, so lines holds log output too; the checks look for whole
		// tagged lines.
		List<String> lines = new String(p.getInputStream().readAllBytes()).lines().toList();
		assertEquals(0, p.exitValue(), lines.toString());
		return lines;
	}

	@Test
	void commandLineBeatsConfigFileAndSavedSettingsComeBack(@TempDir Path dir) throws Exception {
		// The config file gives server, username and display name; the command line then overrides
		// username with alice.
		Files.writeString(dir.resolve("wpcfg.ini"), "# test\nserveraddress=127.0.0.1\nusername=fileuser\ndisplayname=File Name\n");
		List<String> first = start(dir, "username=alice", "loglevel=5", "showtextarea=1", "textmessaging=4", "color_edit_foreground=unknown");
		assertTrue(first.contains("CONTROLS true true 2 true true"), first.toString());
		assertTrue(first.contains("FIELDS 127.0.0.1|alice|File Name"), first.toString());
		assertTrue(first.contains("LOGS true true"), first.toString());
		assertTrue(first.contains("LOOK true SMS true"), first.toString());
		// With the file gone and no arguments, the second run still expects the same fields, from
		// the settings the first run saved in .quarivia/quarivia.cfg.
		Files.delete(dir.resolve("wpcfg.ini"));
		List<String> second = start(dir);
		// showtextarea was given only on the first command line, and the second run expects those
		// controls hidden.
		assertTrue(second.stream().anyMatch(l -> l.startsWith("CONTROLS false false")), second.toString());
		assertTrue(second.contains("FIELDS 127.0.0.1|alice|File Name"), second.toString());
		assertTrue(new File(dir.toFile(), ".quarivia/quarivia.cfg").isFile());
	}
}
