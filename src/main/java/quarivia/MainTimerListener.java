package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The main timer: one phone tick each period, skipped while the phone's worker thread runs.
 */
class MainTimerListener implements ActionListener
{
    private QuariVia phone;

    MainTimerListener(QuariVia appPhone)
    {
        phone = appPhone;
    }

    public void actionPerformed(ActionEvent evt)
    {
        try
        {
            // Skipped while the worker thread runs, so ticks never overlap it.
            if (!phone.wpthreadrunning) phone.QuariviaTick();
        }
        catch (Throwable e)
        {
            // Throwable is caught so a failing tick is only logged and the next tick still runs.
            phone.common.logError(3, "MainTimer", e);
        }
    }
}
