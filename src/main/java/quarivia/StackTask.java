package quarivia;

/**
 * One asynchronous stack task, run on its own thread as soon as it is made: 9 initialises the
 * stack settings once, 46 starts the window's SIP stack (and registers when auto register is on),
 * and for SipStackWrapper 10 stops, 11 terminates, 12 resets and 13 restarts the stack.
 */
class StackTask extends Thread
{
    AppSettings settings;
    int code;
    SipStackWrapper wrapper;

    StackTask(AppSettings appSettings, int taskCode)
    {
        this(appSettings, taskCode, null);
    }

    StackTask(AppSettings appSettings, int taskCode, SipStackWrapper stack)
    {
        settings = appSettings;
        code = taskCode;
        wrapper = stack;
        // Only terminate (11) keeps the JVM alive until it finishes; the other tasks do not.
        setDaemon(code != 11);
        // The fields are set before start, so run always sees them.
        start();
    }

    @Override
    public void run()
    {
        try
        {
            // The wrapper's core when one is given, else the settings' core.
            SipCore core = wrapper != null ? wrapper.core : settings.core;
            if (code == 9) settings.initialized = true;
            else if (code == 46) startPhoneStack();
            else if (core != null && code >= 10 && code <= 12) core.API_Stop(false);
            if (core != null && code == 12)
            {
                core.API_Start();
                core.API_StartStack();
            }
            else if (core != null && code == 13) core.API_ReStart();
            if (settings != null) settings.log(5, "EVENT,stack task " + AppSettings.intToString(code) + " done");
        }
        catch (Throwable e)
        {
            if (settings != null) settings.logError(3, "StackTask", e);
        }
    }

    /**
     * The window's stack: it shares the window's settings, registers the account fields, and calls
     * the callto field when the call (autocall) setting asks for it. As a service it listens on the
     * local API port.
     */
    private void startPhoneStack()
    {
        SipCore core = settings.core;
        if (core == null)
        {
            core = new SipCore();
            core.common = settings;
            settings.attach(core);
        }
        core.API_Start();
        if (settings.phone != null) core.API_SetNotificationListener(settings.phone::onNotification);
        // One API server per settings. Being a non-daemon thread, it keeps the service process
        // running.
        if (AppSettings.isService && settings.apiServer == null)
        {
            // the service's API: requests on the local API port (wpapilistenport when set)
            settings.apiServer = new SimpleTcpServer(settings, settings);
            settings.apiServer.setDaemon(false);
            settings.apiServer.listenOnPort(settings.wpapiListenPort > 0 ? settings.wpapiListenPort : settings.localApiPort);
        }
        // No register or call when the stack did not start.
        if (!core.API_StartStack()) return;
        if (settings.autoRegister > 0 && settings.phone != null && settings.phone.GetFieldServer().length() > 0
            && settings.phone.GetFieldUsername().length() > 0)
        {
            core.API_SetCredentials();
            core.API_Register();
        }
        if (settings.phone != null && settings.phone.auto_call && settings.phone.GetFieldCallto().length() > 0)
            core.API_Call(-1, settings.phone.GetFieldCallto());
    }
}
