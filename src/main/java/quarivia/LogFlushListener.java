/*
 * Copies log text collected in the engine's logBuffer into the frame's logArea on each action
 * event, then empties the buffer. The area is cleared first once its text grows past a size that
 * rises with the cube of logScale. Any Throwable is swallowed, so a failed flush makes no noise.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LogFlushListener implements ActionListener
{
    private LogFrame logFrame;
    LogFlushListener(LogFrame frame)
    {
        logFrame = frame;
    }


    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            boolean ready = logFrame != null
                && logFrame.engine != null
                && logFrame.engine.logBuffer != null;

            if (ready)
            {
                // Holding the buffer's monitor makes the append and setLength(0) one step for any
                // code that locks the same buffer, so no text arrives between them and is lost.
                synchronized(logFrame.engine.logBuffer)
                {
                    // erase old data (for performance)
                    if (logFrame.logArea.getText().length() > (1000 * (logFrame.engine.logScale * logFrame.engine.logScale * logFrame.engine.logScale * AppSettings.logScaleFactor)) + 2000)
                    {
                        logFrame.logArea.setText("");
                    }

                    logFrame.logArea.append(logFrame.engine.logBuffer.toString());
                    logFrame.engine.logBuffer.setLength(0);
                }
            }
        }
        catch(Throwable exception)
        {
        }
    }



}
