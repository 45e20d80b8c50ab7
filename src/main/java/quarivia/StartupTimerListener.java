package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartupTimerListener implements ActionListener
{
    private QuariVia mainFrame;


    StartupTimerListener(QuariVia m)
    {
        mainFrame = m;
    }


    /**
     * A value above 2 means startup already ran. It is set to 3 before AfterStart so that a timer
     * firing during it returns early.
     */
    public void actionPerformed(ActionEvent evt)
    {
        // already starting
        if (mainFrame.inittimerdone > 2)
        {
            return;
        }

        mainFrame.inittimerdone = 3;
        mainFrame.AfterStart(false);

        if (mainFrame != null)
        {
            // The flag is cleared before the check runs, so it runs once.
            if (mainFrame.common.checkDisplayNamePending)
            {
                mainFrame.common.checkDisplayNamePending = false;
                mainFrame.checkdisplayname();
            }
        }
    }
}
