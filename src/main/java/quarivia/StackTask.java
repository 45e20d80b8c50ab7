package quarivia;

/**
 * One asynchronous stack task, run on its own thread as soon as it is made: 9 initialises the
 * stack settings once; the SIP core adds the others.
 */
class StackTask extends Thread
{
    AppSettings settings;
    int code;

    StackTask(AppSettings appSettings, int taskCode)
    {
        settings = appSettings;
        code = taskCode;
        setDaemon(true);
        start();
    }

    @Override
    public void run()
    {
        try
        {
            settings.registerThread("StackTask" + AppSettings.intToString(code));
            if (code == 9) settings.initialized = true;
            settings.log(5, "EVENT,stack task " + AppSettings.intToString(code) + " done");
        }
        catch (Throwable e)
        {
            settings.logError(3, "StackTask", e);
        }
    }
}
