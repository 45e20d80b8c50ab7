package quarivia;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The Logs window: shows the log text, moved in from the engine's buffer by LogFlushListener.
 */
class LogFrame extends JFrame
{
    AppSettings engine;
    JTextArea logArea = new JTextArea();
    javax.swing.Timer flushTimer;

    LogFrame(AppSettings settings)
    {
        engine = settings;
        logArea.setEditable(false);
        getContentPane().add(new JScrollPane(logArea));
        // The Swing timer runs the flush every 500 ms on the event thread, where the text area may
        // be touched.
        flushTimer = new javax.swing.Timer(500, new LogFlushListener(this));
        flushTimer.start();
    }

    @Override
    public void dispose()
    {
        // Stopped first, so no flush keeps running into a disposed window.
        flushTimer.stop();
        super.dispose();
    }
}
