package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LogFlushListener implements ActionListener
{
    private LogFrame mainFrame;
    LogFlushListener(LogFrame m)
    {
        mainFrame = m;
    }


    public void actionPerformed(ActionEvent evt)
    {
        // Errors are swallowed so a failed flush does not escape the timer handler; the next tick
        // tries again.
        try
        {
            boolean ready = mainFrame != null
                && mainFrame.engine != null
                && mainFrame.engine.logBuffer != null;

            if (ready)
            {
                // Holding the buffer's lock from copy to clear keeps text added under the same
                // lock from being dropped.
                synchronized(mainFrame.engine.logBuffer)
                {
                    // erase old data (for performance)
                    if (mainFrame.logArea.getText().length() > (1000 * (mainFrame.engine.logScale * mainFrame.engine.logScale * mainFrame.engine.logScale * AppSettings.logScaleFactor)) + 2000)
                    {
                        // The limit grows with the cube of logScale.
                        mainFrame.logArea.setText("");
                    }

                    mainFrame.logArea.append(mainFrame.engine.logBuffer.toString());
                    mainFrame.engine.logBuffer.setLength(0);
                }
            }
        }
        catch(Throwable exception)
        {
        }
    }



}
