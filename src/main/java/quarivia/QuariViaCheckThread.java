/*
 * Runs a background loop that repeatedly asks the shared AppSettings engine to check internet
 * access and watches for network changes. run() waits a first delay, then alternates one
 * checkInternet decision with up to ten waits of one cycle each, and ends the waits early on a
 * network change. cancel() sets the volatile stopped flag, which waitFor notices within one 200 ms
 * step; engine.exiting ends the loop the same way.
 */
package quarivia;

public class QuariViaCheckThread
extends Thread
{
  AppSettings engine = null;
  boolean forced = false;
  volatile boolean stopped = false;
  /**
   * Result of the last checkInternet call, -1 until the first check; state 2 lets the loop and
   * canCheckNow skip checks made within 8000 ms.
   */
  int state = -1;
  
  public QuariViaCheckThread(AppSettings engine)
  {
    this.engine = engine;
  }
  
  public QuariViaCheckThread(AppSettings engine, boolean forced)
  {
    this.engine = engine;
    this.forced = forced;
  }
  
  public void cancel()
  {
    try
    {
      this.stopped = true;
    }
    catch (Throwable e) {}
  }
  
  // Sleeps in 200 ms steps; false when stopped or exiting, true when the time ran out or a recheck was requested.
  boolean waitFor(long milliseconds)
  {
    try
    {
      if (this.stopped) {
        return false;
      }
      if ((this.engine == null) || (this.engine.exiting)) {
        return false;
      }
      long sleepgranularity = 200L;
      // Only whole steps are slept: 8000 ms gives 40 sleeps, 250 ms gives one, and anything under
      // 200 ms gives none, so the method returns true at once.
      long sleepsplits = milliseconds / sleepgranularity;
      for (int i = 0; i < sleepsplits; i++)
      {
        sleep(sleepgranularity);
        if (this.engine.recheckRequested)
        {
          this.engine.recheckRequested = false;
          return true;
        }
        if ((this.stopped) || (this.engine == null) || (this.engine.exiting)) {
          return false;
        }
      }
      return true;
    }
    catch (Throwable e) {}
    return false;
  }
  
  boolean canCheckNow()
  {
    // A negative age, caused by a clock set back, does not block the check.
    if ((this.state == 2) && (this.engine.lastCheckTime != 0L) && (AppSettings.now() - this.engine.lastCheckTime < 8000L) && (AppSettings.now() - this.engine.lastCheckTime >= 0L)) {
      return false;
    }
    if (this.engine.netCheckEnabled == false) {
      return false;
    }
    if (this.engine.isBusy()) {
      return false;
    }
    if ((this.engine.isCheckDeferred()) && (this.state == 2)) {
      return false;
    }
    return true;
  }
  
  public void run()
  {
    try
    {
      this.engine.registerThread("inetcheck");
      this.engine.markStep("inetcheck1");
      
      this.stopped = false;
      // The cycle lasts 8000 ms, or a random 5000 to 17000 ms with randomizeChecks; the first
      // delay is 3000 ms, or a random 200 to 10000 ms.
      long cycleduration = 8000L;
      if (this.engine.randomizeChecks)
      {
        cycleduration = this.engine.randomInt(5000, 17000);
        waitFor(this.engine.randomInt(200, 10000));
      }
      else
      {
        waitFor(3000L);
      }
      this.engine.detectNetworkChange(true);
      boolean forcenext = false;
      while ((!this.stopped) && (!this.engine.exiting))
      {
        // A check runs when a detected change forces it, when the last state was not 2, when there
        // was no check or the last one is stale or future-dated, or when the engine reports the
        // internet as not ok.
        if ((this.engine.netCheckEnabled) && (
        
          (forcenext) || (this.state != 2) || (this.engine.lastCheckTime == 0L) || (AppSettings.now() - this.engine.lastCheckTime >= 8000L) || (AppSettings.now() - this.engine.lastCheckTime < 0L) || (!this.engine.isInternetOk()))) {
          this.state = this.engine.checkInternet(false, (this.forced) || (forcenext));
        }
        forcenext = false;
        // Up to ten cycles pass before the next check decision. A false waitFor (stopped or
        // exiting) leaves early, and while the engine is busy an extra wait of ten cycles follows.
        for (int i = 0; i < 10; i++)
        {
          if (!waitFor(cycleduration)) {
            break;
          }
          if ((this.engine.isBusy()) && (!waitFor(10L * cycleduration))) {
            break;
          }
          // A network change in state 1 or 2 is moved to 3 so it is handled only once; it ends the
          // waiting early unless the last check state was 1.
          if ((this.engine.networkChangeState > 0) && (this.engine.networkChangeState < 3))
          {
            this.engine.networkChangeState = 3;
            if (this.state != 1) {
              break;
            }
          }
          if ((canCheckNow()) && 
            (this.engine.detectNetworkChange(false)))
          {
            forcenext = true;
            break;
          }
        }
      }
    }
    catch (Throwable e) {}
  }
}
