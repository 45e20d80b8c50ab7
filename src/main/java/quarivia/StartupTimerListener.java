/*
 * Runs the phone's post-start work once. The first event that finds inittimerdone at 2 or less
 * sets it to 3, calls AfterStart(false), then runs a pending display-name check and clears its
 * flag. Later events return at once.
 */
package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class StartupTimerListener implements ActionListener
{
    private QuariVia phone;


    StartupTimerListener(QuariVia appPhone)
    {
        phone = appPhone;
    }


    public void actionPerformed(ActionEvent evt)
    {
        // already starting
        if (phone.inittimerdone > 2)
        {
            return;
        }

        phone.inittimerdone = 3;
        phone.AfterStart(false);

        if (phone != null)
        {
            if (phone.common.checkDisplayNamePending)
            {
                phone.common.checkDisplayNamePending = false;
                phone.checkdisplayname();
            }
        }
    }
}
