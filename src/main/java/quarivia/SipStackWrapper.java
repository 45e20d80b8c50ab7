/*
 * Exposes a SIP calling stack through one object that forwards requests to a SipCore and the
 * AppSettings attached to it. initSipStack, startApi, getCore and getCommon create the core and
 * its settings lazily, and each attach ties the settings back to the core that owns them.
 * Forwarding methods differ in their guard: some need only a core, others also need core.common,
 * and they answer with a fixed value when the guard fails. Lifecycle requests such as stop, reset,
 * restart and terminate are handed to StackTask objects and unregister the static instance, so a
 * later getInstance builds a fresh wrapper.
 */
package quarivia;

import java.io.InputStream;

import javax.net.ssl.SSLContext;

/**
 * Facade over SipCore and AppSettings. Nearly every method returns a neutral value (false, "", -1,
 * 0 or null) when core, and sometimes common, has not been created yet. This means calls made
 * before start or after stop do not throw. A static instance points at the most recent wrapper
 * until it is stopped.
 */
public class SipStackWrapper {
  /**
   * The engine that calls are forwarded to. It stays null until initSipStack, startApi or the
   * static getCore builds it, and stopStack leaves it in place.
   */
  public SipCore core = null;
  /**
   * Mirror of core.common, filled by initSipStack, startApi and getCore. When no core exists,
   * getCommon can also fill it with settings attached to a null core. stopStack resets it to null
   * while core.common stays set.
   */
  public AppSettings common = null;
  /**
   * Set by every constructor call, so the newest wrapper is the one returned. The stop, reset,
   * restart and terminate methods clear it only while it still points at the wrapper being
   * stopped.
   */
  private static SipStackWrapper instance = null;
  /**
   * Kept between getLogs calls so each drain reuses one builder. It is emptied at the start of
   * every drain, so no text carries over.
   */
  StringBuilder logBuffer = null;
  
  /**
   * Registering in the constructor means even a wrapper built directly with new becomes the one
   * that getInstance and getCore return. Clearing the static terminating flag lets a new stack run
   * after an earlier terminate.
   */
  public SipStackWrapper(){
    instance = this;
    AppSettings.terminating = false;
  }//constructor
  
  /**
   * Builds the core and its settings only where they are missing, so repeated calls keep the
   * existing objects. It then records the calling thread as owner and copies core.common into
   * common. Any Throwable, including one raised while constructing SipCore, is logged and makes
   * the result false. The stack itself is not started here.
   */
  public boolean initSipStack() {
    boolean result = true;
    try{
      if(this.core == null){
        this.core = new SipCore();
      }
      // A core may already carry settings. Only missing ones are created, and they are attached
      // back to this core so that both sides refer to each other.
      if(this.core.common == null){
        this.core.common = new AppSettings(); 
        this.core.common.attach(this.core);
      }
      
      // Refreshed on every call, so the last thread to initialize becomes the recorded owner.
      this.core.common.ownerThreadId = Thread.currentThread().getId();
      this.common = this.core.common;
    }
    catch(Throwable t1){
      result = false;
      logError(1,"SIPStack Init",t1);
    }
    return result;
  }//initSipStack
  
  /**
   * Does the same lazy creation as initSipStack and then asks the core to start its API. The
   * result is true unless something throws along the way. A failure is logged with a start label
   * and returns false instead of propagating.
   */
  public boolean startApi(){
    boolean result = true;
    try{
      if(this.core == null){
        this.core = new SipCore();        
      }
      if(this.core.common == null){
        this.core.common = new AppSettings(); 
        this.core.common.attach(this.core);
      }
      this.core.common.ownerThreadId = Thread.currentThread().getId();
      this.common = this.core.common;
      // Start is requested only after the owner thread and the common mirror are in place.
      core.API_Start();
    }
    catch(Throwable t1){
      result = false;
      logError(1,"SIPStack Start",t1);
    }
    return result;
  }//StartApi
  
  /**
   * Does no lazy creation. A stack can only be started after initSipStack or startApi has built a
   * core; otherwise the result is false. Exceptions from the core are not caught here.
   */
  public boolean startStack(){
    if(this.core == null) return false;
    return this.core.API_StartStack();
  }//startStack
  
  /**
   * Always returns a AppSettings, creating one if needed. When core is null, the new engine is
   * attached to a null core and stored only in this.common.
   */
  public AppSettings getCommon(){
    // When a core exists, its settings take priority. this.common is not updated when core.common
    // is created in this branch, so the two can differ until initSipStack or startApi copies it
    // over.
    if(core != null){
      if(core.common != null) return core.common;
      core.common = new AppSettings();
      core.common.ownerThreadId = Thread.currentThread().getId();
      core.common.attach(this.core);
      return core.common;
    }
    else if(this.common != null) return this.common;
    // Reached only when there is no core at all. These settings are not reused by a core created
    // later, because initSipStack, startApi and getCore test core.common, not this.common, and
    // then overwrite this.common.
    this.common = new AppSettings();
    this.common.ownerThreadId = Thread.currentThread().getId();
    this.common.attach(this.core);
    return this.common;
  }
  
  /**
   * Returns the wrapper last registered by a constructor. A new one is built only when none is
   * registered or when a stop, reset, restart or terminate has cleared the previous one.
   */
  public static SipStackWrapper getInstance(){
    if(SipStackWrapper.instance != null) return SipStackWrapper.instance;
    SipStackWrapper.instance = new SipStackWrapper();
    return SipStackWrapper.instance;
  }//getInstance
  
  /**
   * Static route to the registered wrapper's core that never creates a wrapper: with no registered
   * instance it returns null. Otherwise it builds the core and settings on demand, as initSipStack
   * does. Any Throwable during that returns null without logging.
   */
  public static SipCore getCore(){
    try{
      if(SipStackWrapper.instance == null) return null;
      if(SipStackWrapper.instance.core != null) return SipStackWrapper.instance.core;

      SipStackWrapper.instance.core = new SipCore();

      if(SipStackWrapper.instance.core.common == null){
        SipStackWrapper.instance.core.common = new AppSettings(); 
        SipStackWrapper.instance.core.common.attach(SipStackWrapper.instance.core);
      }

      SipStackWrapper.instance.core.common.ownerThreadId = Thread.currentThread().getId();
      SipStackWrapper.instance.common = SipStackWrapper.instance.core.common;
    
      return SipStackWrapper.instance.core;
    }
    catch(Throwable t1){
      return null;
    }
  }//getCore
    
  /**
   * Forwards to the core's restart and returns false when no core exists. The core call itself is
   * not wrapped, so its exceptions reach the caller.
   */
  public boolean restartStack(){
    unsupported();
    if(this.core == null) return false;
    return this.core.API_ReStart();
  }//restartStack
  
  /**
   * Raises the static terminating flag before creating the task with operation code 11 for this
   * wrapper's common. The flag stays set until the next wrapper is constructed. The created task
   * is not kept here, and failures are swallowed without logging.
   */
  public void terminate(){
    try{
      AppSettings.terminating = true;
      new StackTask(this.common,11,this);
      
      // The registration is cleared only when it points here, so a newer wrapper constructed in
      // the meantime stays registered.
      if(SipStackWrapper.instance == this){
        SipStackWrapper.instance = null;
      }    
    }
    catch(Throwable t1){}
  }//terminate
  
  /**
   * Same pattern as terminate, with operation code 10 and without touching the terminating flag.
   * Any Throwable is ignored silently.
   */
  public void stopAsync() {
    try{
      new StackTask(this.common,10,this);
      if(instance == this) instance = null;      
    }
    catch(Throwable t1){}
  }//stopAsync 
  
  /**
   * Synchronous stop through the core, with keep_p2p_ports passed through unchanged. Afterward
   * only common is cleared: core and core.common remain, so methods that guard only on core still
   * forward to the stopped core.
   */
  public void stopStack(boolean keep_p2p_ports) {
    try{
      unsupported();
      if(this.core == null) return;
      this.core.API_Stop(keep_p2p_ports);
      // After this, getCommon still returns core.common because a core is present, while direct
      // reads of the common field see null.
      this.common = null;
      if(instance == this) instance = null;
    }
    catch(Throwable t1){}
  }//stopStack
  
  /**
   * Schedules operation code 12 for this wrapper's common and drops the static registration.
   * Errors are ignored without logging.
   */
  public void resetAsync() {
    try{
      new StackTask(this.common,12,this);
      if(SipStackWrapper.instance == this) SipStackWrapper.instance = null;
    }
    catch(Throwable t1){}
  }//resetAsync         
  
  /**
   * Schedules operation code 13 and, like the other asynchronous lifecycle calls, unregisters this
   * wrapper at once rather than when the task finishes.
   */
  public void restartAsync() { 
    try{
      new StackTask(this.common,13,this);
      if(SipStackWrapper.instance == this) SipStackWrapper.instance = null;
    }
    catch(Throwable t1){}
  }//restartAsync
  
  /**
   * Blocks in the core's wait without a timeout argument. The result is false when no core exists
   * or when the wait throws; the Throwable is logged at importance 2.
   */
  public boolean waitForStack() {
    try{
      if(this.core == null) return false;
      return this.core.API_WaitFor();      
    }
    catch(Throwable t1){
      logError(2,"SIPStack WaitFor",t1);
    }
    return false;
  }//waitFor
  
  /**
   * Same as the no-argument wait, but milisec is handed to the core unchanged; no range check is
   * made here.
   */
  public boolean waitForStack(int milisec) {
    try{
      if(this.core == null) return false;
      return this.core.API_WaitFor(milisec);      
    }
    catch(Throwable t1){
      logError(2,"SIPStack WaitFor",t1);      
    }
    return false;
  }//waitFor
  
  /**
   * Passes the hint to the core when one exists and does nothing otherwise. Failures are logged,
   * not thrown.
   */
  public void mightStop() {
    try{
      if(this.core == null) return;
      this.core.API_MightStop();
    }
    catch(Throwable t1){
      logError(2,"SIPStack API_MightStop",t1);
    }
  }//mightStop
  
  /**
   * Persists settings through the core. Nothing happens without a core, and failures are logged at
   * importance 2.
   */
  public void saveAllSettings() {
    try{
      if(this.core == null) return;
      this.core.SaveAllSettings();
    }
    catch(Throwable t1){
      logError(2,"SIPStack SaveSettings",t1);      
    }
  }//saveAllSettings
  
  /**
   * Sends signal 14 to the shared settings. It needs both the core and its settings and silently
   * does nothing when either is missing.
   */
  public void pingCommon() {
    if(this.core == null) return;
    if(this.core.common == null) return;
    this.core.common.signal(14);
  }//pingCommon
  
  /**
   * Returns fixed text rather than an empty string when no core exists, so callers can show the
   * result directly.
   */
  public String getVersion(){
    if(this.core == null) return "Unknown";
    return core.API_GetVersion();
  }//getVersion
  
  /**
   * The placeholder "Not Initialized" is shared by both getStatusText overloads. The two-argument
   * form also forwards i_cnt.
   */
  public String getStatusText(int i_param){
    if(this.core == null) return "Not Initialized";
    return core.API_GetStatus(i_param);
  }//getStatusText
  
  /**
   * 0 stands for no status when no core exists; any other value comes from the core.
   */
  public int getStatusId(int i_param){
    if(this.core == null) return 0;
    return core.API_GetStatusId(i_param);
  }//getStatusId
  
  public String getStatusText(int i_param,int i_cnt){
    if(this.core == null) return "Not Initialized";
    return core.API_GetStatus(i_param,i_cnt);
  }//getStatusText(i_param,i_cnt)  
  
  /**
   * The recording entry points each call the matching API_VoiceRecord overload of the core. None
   * of them catch exceptions, and all return false without a core.
   */
  public boolean startRecord(int dest, int line, String voicefile){
    if(this.core == null) return false;
    return this.core.API_VoiceRecord(dest,line,voicefile);
  }//startRecord
  
  /**
   * Same recording call with an extra i_params value passed to the four-argument core overload.
   */
  public boolean startRecordEx(int dest, int line, String voicefile, int i_params){
    if(this.core == null) return false;
    return this.core.API_VoiceRecord(dest,line,voicefile,i_params);
  }
  
  public boolean startRecord(int dest, int line){
    if(this.core == null) return false;
    return this.core.API_VoiceRecord(dest,line);
  }//startRecord(i_dest,i_line)
  
  public boolean startRecord(int line){
    if(this.core == null) return false;
    return this.core.API_VoiceRecord(line);
  }//startRecord(i_line)
  
  public boolean startRecord(String voicefile){
    if(this.core == null) return false;
    return this.core.API_VoiceRecord(voicefile);
  }//startRecord
  
  public boolean startRecord(){
    if(this.core == null) return false;
    return this.core.API_VoiceRecord();
  }//startRecord
    
  /**
   * The pre-hashed password, user, nonce and domain go to the core unchanged; this method does no
   * checking of its own.
   */
  public boolean setCredentialsMd5(String md5pwd_txt,String username, String nonce, String domain){
    if(this.core == null) return false;
    return this.core.API_SetCredentialsMD5(md5pwd_txt,username,nonce,domain);
  }//setCredentialsMd5
  
  public boolean setCredentials(String password, String sip_user, String domain){
    if(this.core == null) return false;
    return this.core.API_SetCredentials(password, sip_user, domain);
  }
  
  /**
   * Uses the five-argument core overload, which also takes the caller-id display name and the
   * callee domain.
   */
  public boolean setCredentialsEx(String password, String sip_user, String domain,String callerid_display_name,String domain_callee){
    if(this.core == null) return false;
    return this.core.API_SetCredentials(password, sip_user, domain,callerid_display_name,domain_callee);    
  }
  
  public boolean setCredentials(){
    if(this.core == null) return false;
    return this.core.API_SetCredentials();
  }//setCredentials
  
  /**
   * Despite sharing the registerEx name with the six-argument form, this goes to the core's
   * separate API_RegisterEx with only a phone number.
   */
  public boolean registerEx(String phone_number){
    if(this.core == null) return false;
    return this.core.API_RegisterEx(phone_number);
  }
  
  /**
   * Fills domain_callee and username with empty strings, so it is the six-argument registerEx with
   * those two left blank.
   */
  public boolean register(String password, String domain, String proxy, boolean b_asyncdns){
    if(this.core == null) return false;
    return this.core.API_Register(password,domain,proxy,"","",b_asyncdns);
  }//register
  
  public boolean registerEx(String password, String domain, String proxy, String domain_callee, String username,boolean b_asyncdns){
    if(this.core == null) return false;
    return this.core.API_Register(password,domain,proxy,domain_callee,username,b_asyncdns);
  }//register
  
  /**
   * Uses the core's no-argument registration. Like the other register forms, it does not catch
   * exceptions.
   */
  public boolean register(){
    if(this.core == null) return false;
    return this.core.API_Register();
  }//register
  
  /**
   * The unregister overloads fill whatever is omitted: auth username becomes "" and dest_line
   * becomes -1. This form passes dest 0, while unregister(String) passes dest -1 for the same
   * omission. Every overload logs a Throwable and returns false.
   */
  public boolean unregister(){
     try{
       if(this.core == null) return false;
       return this.core.API_Unregister("","",0,-1);
     }
     catch(Throwable t1){
       logError(2,"SIPStack Unregister",t1);       
     }
     return false;     
  }//unregister  
  
  /**
   * Username and auth username are left empty; only the destination is chosen by the caller.
   */
  public boolean unregister(int dest){
    try{
      if(this.core == null) return false;
      return this.core.API_Unregister("","",dest,-1);
    }
    catch(Throwable t1){
      logError(2,"SIPStack Unregister",t1);       
    }
    return false;         
  }//unregister
  
  /**
   * Passes dest -1, unlike the no-argument form, which passes 0.
   */
  public boolean unregister(String username){
    try{
      if(this.core == null) return false;
      return this.core.API_Unregister(username,"",-1,-1);
    }
    catch(Throwable t1){
      logError(2,"SIPStack Unregister",t1);       
    }
    return false;         
  }//unregister
  
  public boolean unregister(String username, int dest){
    try{
      if(this.core == null) return false;
      return this.core.API_Unregister(username,"",dest,-1);
    }
    catch(Throwable t1){
      logError(2,"SIPStack Unregister",t1);       
    }
    return false;         
  }//unregister
  
  public boolean unregister(String username, String auth_username, int dest){
    try{
      if(this.core == null) return false;
      return this.core.API_Unregister(username,auth_username,dest,-1);
    }
    catch(Throwable t1){
      logError(2,"SIPStack Unregister",t1);       
    }
    return false;         
  }//unregister
  
  /**
   * The only unregister form that lets the caller choose dest_line; all other forms fix it at -1.
   */
  public boolean unregister(String username, String auth_username, int dest,int dest_line){
    try{
      if(this.core == null) return false;
      return this.core.API_Unregister(username,auth_username,dest,dest_line);
    }
    catch(Throwable t1){
      logError(2,"SIPStack Unregister",t1);       
    }
    return false; 
  }//unregister
  
  /**
   * No result is reported. Nothing happens without a core, and failures are only logged.
   */
  public void checkConnection(){
    try{
      if(this.core == null) return;
      this.core.API_CheckConnection();
    }
    catch(Throwable t1){
      logError(2,"SIPStack API_CheckConnection",t1);       
    }    
  }//checkConnection
  
  /**
   * A Throwable from the keep-alive is logged and reported as false, the same as having no core.
   */
  public boolean httpKeepAlive(){
    try{
      if(this.core == null) return false;
      return this.core.API_HTTPKeepAlive();
    }
    catch(Throwable t1){
      logError(2,"SIPStack HTTPKeepAlive",t1);       
    }    
    return false;  
  }//httpKeepAlive
  
  /**
   * stopRing and startRing forward the line number unchanged and let core exceptions propagate.
   */
  public boolean stopRing(int i_line){
    if(this.core == null) return false;
    return this.core.API_StopRing(i_line);
  }//stopRing
  public boolean startRing(int i_Line){
    if(this.core == null) return false;
    return this.core.API_StartRing(i_Line);
  }//startRing
  
  /**
   * The STUN server text is handed to the core unchanged; false without a core.
   */
  public boolean natKeepAlive(String stun_serv){
    if(this.core == null) return false;
    return this.core.API_NATKeepAlive(stun_serv);
  }//natKeepAlive
  
  /**
   * The two-argument form names both SIP URIs; the no-argument form leaves the choice to the
   * core's own overload.
   */
  public boolean capabilityRequest(String dest_sipuri, String from_sipuri){
    if(this.core == null) return false;
    return this.core.API_CapabilityRequest(dest_sipuri,from_sipuri);
  }//capabilityRequest
  public boolean capabilityRequest(){
    if(this.core == null) return false;
    return this.core.API_CapabilityRequest();
  }//capabilityRequest
    
  /**
   * Returns "" both when no core exists and when the lookup throws, so callers cannot tell a
   * missing call from a failure.
   */
  public String getCallIdForLine(int i_line){
    try{
      if(this.core == null) return "";
      return this.core.LineToCallID(i_line);
    }
    catch(Throwable t1){
      logError(2,"API_LineToCallID",t1);       
    }
    return "";
  }
 
  /**
   * -1 marks no matching line, both without a core and after a logged failure.
   */
  public int getLineForCallId(String callid){
    try{
      if(this.core == null) return -1;
      return this.core.CallIDToLine(callid);
    }
    catch(Throwable t1){
      logError(2,"API_CallIDToLine",t1);       
    }
    return -1;
  }
  
  /**
   * The next call id after the one given, as the core reports it; "" on absence or failure.
   */
  public String nextCallId(String callid){
    try{
      if(this.core == null) return "";
      return this.core.API_NextCallID(callid);
    }
    catch(Throwable t1){
      logError(2,"API_NextCallID",t1);       
    }
    return "";
  }
  
  /**
   * setLine selects by number and setLineEx by call id; both log failures and return false.
   */
  public boolean setLine(int i_line){
    try{
      if(this.core == null) return false;
      return this.core.API_SetLine(i_line);
    }
    catch(Throwable t1){
      logError(2,"SIPStack SetLine",t1);       
    }
    return false;
  }//setLine
  
  public boolean setLineEx(String s_callid){
    try{
      if(this.core == null) return false;
      return this.core.API_SetLineEx(s_callid);
    }
    catch(Throwable t1){
      logError(2,"SIPStack SetLineEx",t1);       
    }
    return false;
  }//setLineEx
  
  /**
   * Also requires the core's settings, so -1 is returned before the stack is fully initialized.
   */
  public int getLine(){
    if(this.core == null) return -1;
    if(this.core.common == null) return -1;
    return this.core.API_GetLine();
  }//getLine
  
  /**
   * Failures are logged under the call label and reported as false.
   */
  public boolean call(int i_dest, String sip_number){
    try{
      if(this.core == null) return false;
      return this.core.API_Call(i_dest,sip_number);
    }
    catch(Throwable t1){
      logError(2,"SIPStack Call",t1);       
    }
    return false;    
  }//call
  
  /**
   * Forwards the extra i_com to the three-argument API_Call overload.
   */
  public boolean call(int i_dest, String sip_number, int i_com){
    try{
      if(this.core == null) return false;
      return this.core.API_Call(i_dest,sip_number,i_com);
    }
    catch(Throwable t1){
      logError(2,"SIPStack Call",t1);       
    }
    return false;    
  }//call
  
  public boolean callWithFlag(int i_dest, String sip_number,boolean b_force_conference){
    try{
      if(this.core == null) return false;
      return this.core.API_Call(i_dest,sip_number);
    }
    catch(Throwable t1){
      logError(2,"SIPStack Call",t1);       
    }
    return false;
  }
  
  /**
   * Unlike the call overloads, this one does not catch exceptions from the core.
   */
  public boolean callEx(int i_dest, String sip_number,int i_com){
    if(this.core == null) return false;
    return this.core.API_CallEx(i_dest,sip_number,i_com);
  }
  
  private boolean validate(String s1){
    return validateStrings(s1,"");
  }
  
  private boolean validateStrings(String s1, String s2) {
    return false;
  }
  
  public boolean unsupported(){
    return false;   
  }
  
  /**
   * The three integers go to the core unchanged; false without a core.
   */
  public boolean addVideo(int i_dest,int i_int_local_close, int i_com){
    if(this.core == null) return false;
    return this.core.API_AddVideo(i_dest,i_int_local_close,i_com);
  }
  
  private void videoAccept(int i_dest,int i_local_camera_id,boolean b_feedback){
    if(this.core == null) return;
    this.core.API_VideoAccept(i_dest,i_local_camera_id,b_feedback);
  }
  
  private boolean isVideoDisplayAccepted(){
    if(this.core == null) return false;
    return this.core.API_VideoDisplayAccept();
  }
  
  private String getVideoCodec(){
    if(this.core == null) return "";
    return this.core.API_VideoGetCodec();
  }
  
  private String getVideoContainer(){
    if(this.core == null) return "";
    return this.core.API_VideoGetCointainer();
  }
  
  private int getVideoState(){
    if(this.core == null) return 0;
    if(this.core.common == null) return 0;
    return this.core.common.videoState;
  }
  
  private int getVideoPayload(){
    if(this.core == null) return 126;
    return this.core.API_VideoGetPayload();
  }
  
  private boolean stopVideo(int i_video_only_dest,int i_com){
    if(this.core == null) return false;
    return this.core.API_StopVideo(i_video_only_dest,i_com);
  }
  
  private String getVideoRtpAddrForPlayback(){
    if(this.core == null) return "";
    return this.core.API_GetVideoRTPAddrForPlayback();
  }
  
  private boolean sendVideoRtp(int i_dest, byte[] v_frame, int marker_set){
    if(this.core == null) return false;
    return this.core.API_SendVideoRTP(i_dest, v_frame, marker_set);
  }
  
  /**
   * Returns null, not an empty array, when the core or its settings are missing.
   */
  public byte[] getMedia(int i_com){
    if(this.core == null) return null;
    if(this.core.common == null) return null;
    return this.core.API_GetMedia(i_com);
  }
  
  /**
   * Same as getMedia(0).
   */
  public byte[] getMedia(){
    if(this.core == null) return null;
    if(this.core.common == null) return null;
    return this.core.API_GetMedia(0);
  }//getMedia
  
  /**
   * accept, acceptStrict, reject and rejectEx forward the destination unchanged and let core
   * exceptions propagate.
   */
  public boolean accept(int i_dest){
    if(this.core == null) return false;
    return this.core.API_Accept(i_dest);
  }//accept
  
  public boolean acceptStrict(int i_dest){
    if(this.core == null) return false;
    return this.core.API_AcceptStrict(i_dest);
  }//acceptStrict
  
  public boolean reject(int i_dest){
    if(this.core == null) return false;
    return this.core.API_Reject(i_dest);
  }//reject
  
  /**
   * s_params is passed through untouched to the core's reject variant.
   */
  public boolean rejectEx(int i_dest, String s_params){
    if(this.core == null) return false;
    return this.core.API_RejectEx(i_dest,s_params);
  }//rejectEx
  
  /**
   * The hangup forms differ only in the core overload they pick; each logs a Throwable and returns
   * false.
   */
  public boolean hangup(){
    try{
      if(this.core == null) return false;
      return this.core.API_Hangup();
    }
    catch(Throwable t1){
      logError(2,"SIPStack Hangup",t1);       
    }  
    return false;    
  }//hangup
  
  public boolean hangup(int i_dest){
    try{
      if(this.core == null) return false;
      return this.core.API_Hangup(i_dest);
    }
    catch(Throwable t1){
      logError(2,"SIPStack Hangup",t1);       
    }      
    return false;    
  }//hangup(i_dest)
  
  /**
   * The reason text goes to the two-argument core hangup as is.
   */
  public boolean hangupWithReason(int i_dest, String reason){
    try{
      if(this.core == null) return false;
      return this.core.API_Hangup(i_dest,reason);      
    }
    catch(Throwable t1){
      logError(2,"SIPStack Hangup",t1);       
    }        
    return false;    
  }//hangupWithReason
  
  /**
   * transfer, conf and forward hand the target number to the core unchanged.
   */
  public boolean transfer(int i_dest, String sipnumber){
    if(this.core == null) return false;
    return this.core.API_Transfer(i_dest,sipnumber);
  }//transfer
  
  public boolean conf(String sipnumber){
    if(this.core == null) return false;
    return this.core.API_Conf(sipnumber);    
  }//conf
  
  /**
   * The confEx overloads fill omitted values with defaults: sip_conf_number "",
   * b_check_current_calls true and i_com -1.
   */
  public boolean confEx(int i_dest,String sip_conf_number){
    if(this.core == null) return false;
    return this.core.API_ConfEx(i_dest,sip_conf_number,true,-1);    
  }
  public boolean confEx(int i_dest){
    if(this.core == null) return false;
    return this.core.API_ConfEx(i_dest,"",true,-1);        
  }
  public boolean confEx(int i_dest, String sip_conf_number,boolean b_check_current_calls){
    if(this.core == null) return false;
    return this.core.API_ConfEx(i_dest,sip_conf_number,b_check_current_calls,-1);    
  }
  public boolean confEx(int i_dest,String sip_conf_number,boolean b_check_current_calls,int i_com){
    if(this.core == null) return false;
    return this.core.API_ConfEx(i_dest,sip_conf_number,b_check_current_calls,i_com);    
  }
  
  /**
   * Takes i_com first and reorders the arguments into API_MuteEx(i_dest, b_mute, i_com). It is the
   * same call as setMutedEx with its parameters in a different order.
   */
  public boolean setMutedFor(int i_com,boolean b_mute,int i_dest){
    if(this.core == null) return false;
    return this.core.API_MuteEx(i_dest,b_mute,i_com);    
  }
  public boolean setMuted(int i_dest,boolean b_mute){
    if(this.core == null) return false;
    return this.core.API_Mute(i_dest,b_mute);
  }//setMuted
  
  public boolean setMutedEx(int i_dest,boolean b_mute,int i_com){
    if(this.core == null) return false;
    return this.core.API_MuteEx(i_dest,b_mute,i_com);    
  }
  
  /**
   * isMuted and isOnHold report an int, with -1 meaning no core; other values come from the core.
   */
  public int isMuted(int i_dest){
    if(this.core == null) return -1;
    return this.core.API_IsMuted(i_dest);
  }//isMuted
  
  public int isOnHold(int i_dest){
    if(this.core == null) return -1;
    return this.core.API_IsOnHold(i_dest);    
  }//isOnHold
  
  /**
   * Forwards to the core's ignore for that destination.
   */
  public boolean ignore(int i_dest){
    if(this.core == null) return false;
    return this.core.API_Ignore(i_dest);    
  }//ignore
  
  public boolean forward(int i_dest, String sipnumber){
    if(this.core == null) return false;
    return this.core.API_Forward(i_dest,sipnumber);
  }//forward
  
  /**
   * blind_should_hold is passed through; holdChange uses only the destination.
   */
  public boolean hold(int i_dest, boolean blind_should_hold){
    if(this.core == null) return false;
    return this.core.API_Hold(i_dest,blind_should_hold);
  }//hold
  public boolean holdChange(int i_dest){
    if(this.core == null) return false;
    return this.core.API_HoldChange(i_dest);    
  }//holdChange

  /**
   * The whole digit string goes to the core in one call.
   */
  public boolean dtmf(int i_dest, String dtmf_txt){
    if(this.core == null) return false;
    return this.core.API_Dtmf(i_dest,dtmf_txt);
  }//dtmf
  
  public boolean info(int i_dest , String header){
    if(this.core == null) return false;
    return this.core.API_Info(i_dest, header);
  }//info
  
  /**
   * Destination text and marker are forwarded untouched.
   */
  public boolean sendUssd(int i_dest, String dest_number_or_ussd, String marker_param){
    if(this.core == null) return false;
    return this.core.API_SendUSSD(i_dest, dest_number_or_ussd, marker_param);
  }//sendUssd
  
  /**
   * The last-chat tick is reset before the mode check, so it is cleared even when the message is
   * refused. Chat mode 0 or 2 returns false without calling the core; for example, modes 1 and 3
   * let the message through. Because chatMode is static, the rule applies to every wrapper.
   */
  public boolean sendChat(String my_sip_number, String message_txt){
    if(this.core == null) return false;
    if(this.core.common != null) this.core.common.lastChatTick = 0;
    if(AppSettings.chatMode != 0 && AppSettings.chatMode != 2){
      return this.core.API_SendChat(my_sip_number, message_txt);  
    }
    
    return false;
  }//sendChat-1
  /**
   * Same chat-mode gate and tick reset as the two-argument form, with an explicit destination.
   */
  public boolean sendChat(int i_dest, String my_sip_number, String message_txt){
    if(this.core == null) return false;
    if(this.core.common != null) this.core.common.lastChatTick = 0;
    if(AppSettings.chatMode != 0 && AppSettings.chatMode != 2){
      return this.core.API_SendChat(i_dest,my_sip_number, message_txt);  
    }
    return false;
  }//sendChat-2
  /**
   * Adds store_param and store_now; the mode rule is the same as for the other sendChat forms.
   */
  public boolean sendChat(int i_dest, String my_sip_number, String message_txt,String store_param, int store_now){
    if(this.core == null) return false;
    if(this.core.common != null) this.core.common.lastChatTick = 0;
    if(AppSettings.chatMode != 0 && AppSettings.chatMode != 2){
      return this.core.API_SendChat(i_dest,my_sip_number, message_txt, store_param, store_now);
    }
    return false;
  }
  
  /**
   * Four-argument variant that passes store_param but no store_now value.
   */
  public boolean sendChat(int i_dest, String my_sip_number, String message_txt,String store_param){
    if(this.core == null) return false;
    if(this.core.common != null) this.core.common.lastChatTick = 0;
    if(AppSettings.chatMode != 0 && AppSettings.chatMode != 2){
      return this.core.API_SendChat(i_dest,my_sip_number, message_txt, store_param);
    }
    return false;   
  }
  
  /**
   * Unlike sendChat, SMS sending applies no chat-mode check and does not touch the chat tick.
   */
  public boolean sendSms(int i_dest, String destination, String message_txt_in){
    if(this.core == null) return false;
    return this.core.API_SendSMS(i_dest, destination, message_txt_in);    
  }
  
  /**
   * Adds storage parameters to the SMS call.
   */
  public boolean sendSms(int i_dest,String destination,String body_txt,String storeparams,int storenow){
    if(this.core == null) return false;
    return this.core.API_SendSMS(i_dest, destination, body_txt,storeparams,storenow);    
  }
  
  /**
   * Typing notifications skip the chat-mode gate that sendChat applies.
   */
  public boolean sendChatIsComposing(int i_dest, String message_txt){
    if(this.core == null) return false;
    return this.core.API_SendChatIsComposing(i_dest, message_txt);
  }
  
  /**
   * Percent values go to the core without any range check here.
   */
  public boolean setVolumeIn(int percent){
    if(this.core == null) return false;
    return this.core.API_SetVolumeIn(percent);
  }
  
  public boolean setVolumeOut(int percent){
    if(this.core == null) return false;
    return this.core.API_SetVolumeOut(percent);
  }
  
  public boolean setVolume(int i_dest, int percent){
    if(this.core == null) return false;
    return this.core.API_SetVolume(i_dest,percent);
  }
  
  /**
   * Sets receive and transmit levels separately for one destination.
   */
  public boolean setVolume(int i_dest,int percentRX,int percentTX){
    if(this.core == null) return false;
    return this.core.API_SetVolume(i_dest, percentRX, percentTX);
  }
  
  /**
   * -1 means no core; i_rxtxdir picks the direction in the two-argument form.
   */
  public int getVolume(int i_dest){
    if(this.core == null) return -1;
    return this.core.API_GetVolume(i_dest);
  }
  
  public int getVolume(int i_dest, int i_rxtxdir){
    if(this.core == null) return -1;
    return this.core.API_GetVolume(i_dest, i_rxtxdir);    
  }
  
  /**
   * Stores the level and then calls applyLogLevel, so the change takes effect. The result is true
   * once both calls complete.
   */
  public boolean setLogLevel(int level){
    if(this.core == null) return false;
    this.core.common.logLevel = level;
    this.core.common.applyLogLevel();
    return true;    
  }
  
  /**
   * Reads from the core's main thread object, so the result is false both before a core exists and
   * before its main thread is created.
   */
  public boolean hasCallInProgress(){
    try{
      if(this.core == null) return false;
      if(this.core.mainthread == null) return false;
      return this.core.mainthread.hasCallInProgress();
    }
    catch(Throwable t1){
      logError(2,"SIPStack HasCallInProgress",t1);       
    }
    return false;
  }//hasCallInProgress
  
  /**
   * Same guard as hasCallInProgress; failures are logged and reported as false.
   */
  public boolean hasCallInSpeaking(){
    try{
      if(this.core == null) return false;
      if(this.core.mainthread == null) return false;
      return this.core.mainthread.hasCallInSpeaking();      
    }
    catch(Throwable t1){
      logError(2,"SIPStack HasCallInSpeaking",t1);       
    }    
    return false;
  }//hasCallInSpeaking
  
  /**
   * Checks for a main thread but then asks the core's API_IsInCall; 0 is the value for every
   * missing or failing case.
   */
  public int getInCallState(){
    try{
      if(this.core == null) return 0;
      if(this.core.mainthread == null) return 0;
      return this.core.API_IsInCall();
    }
    catch(Throwable t1){
      logError(2,"SIPStack IsInCall",t1);       
    }    
    return 0;
  }//getInCallState
  
  /**
   * Needs the settings as well as the core.
   */
  public boolean isSpeaking(){
    if(this.core == null) return false;
    if(this.core.common == null) return false;    
    return this.core.API_IsSpeaking();    
  }//isSpeaking
  
  /**
   * 0 when the core or its main thread is missing, or when the count throws.
   */
  public int getConnectedCallCount(){
    try{
      if(this.core == null) return 0;
      if(this.core.mainthread == null) return 0;
      return this.core.mainthread.getConnectedCallCount();
    }
    catch(Throwable t1){
      logError(2,"SIPStack GetCurrentConnectedCallCount",t1);       
    }
    return 0;
  }
  
  /**
   * Passes the caller's flag with the fixed values 10 and true to the settings' setIdle.
   */
  public boolean setIdle(boolean idle){
    try{
      if(this.core == null) return false;
      if(this.core.common == null) return false;
      return this.core.common.setIdle(idle,10,true);
    }
    catch(Throwable t1){
      logError(2,"SIPStack SetIdle",t1);
    }    
    return false;
  }//setIdle
  
  /**
   * Reads idleness from the settings, not from the core.
   */
  public boolean isIdle(){
    try{
      if(this.core == null) return false;
      if(this.core.common == null) return false;
      return this.core.common.isIdle();
    }
    catch(Throwable t1){
      logError(2,"SIPStack IsIdle",t1);
    }
    return false;
  }//isIdle
  
  /**
   * False until both core and settings exist.
   */
  public boolean isOnline(){
    try{
      if(this.core == null) return false;
      if(this.core.common == null) return false;
      return this.core.API_IsOnline();
    }
    catch(Throwable t1){
      logError(2,"SIPStack IsOnline",t1);       
    }
    return true;
  }//isOnline
  
  /**
   * Falls back to 1, not 0, when the stack is missing or the query throws.
   */
  public int getOnlineState(){
    try{
      if(this.core == null) return 1;
      if(this.core.common == null) return 1;
      return this.core.common.getOnlineState();
    }
    catch(Throwable t1){
      logError(2,"SIPStack IsOnline",t1);       
    }
    return 1;    
  }
  
  /**
   * Answers true when no core exists and also when the check throws.
   */
  public boolean needRatingRequest(){
    try{
      if(this.core == null) return true;
      return this.core.API_NeedRatingRequest();
    }
    catch(Throwable t1){
      logError(2,"SIPStack NeedRatingRequest",t1);       
    }    
    return true;
  }//needRatingRequest
  
  /**
   * "" until both core and settings exist; forceupdate is forwarded unchanged.
   */
  public String getRegFailReason(boolean forceupdate){
    if(this.core == null) return "";
    if(this.core.common == null) return "";
    return this.core.API_GetRegFailReason(forceupdate);    
  }//getRegFailReason
  
  /**
   * Takes all account values explicitly, so it needs only the core and not its settings; -1
   * without a core.
   */
  public int getAccountRegState(String account, String password, String sipuri_reg,String proxy,boolean require_encryption,boolean is_force_ip){
    if(this.core == null) return -1;
    return this.core.API_GetAccountRegState(account, password,sipuri_reg,proxy,require_encryption,is_force_ip);    
  }

  /**
   * Returns a fixed explanatory text instead of "" when no core exists.
   */
  public String getAccountRegStateString(String account, String password, String sipuri_reg,String proxy,boolean require_encryption,boolean is_force_ip){
    if(this.core == null) return "SIP stack not initialized";
    return this.core.API_GetAccountRegStateString(account, password,sipuri_reg,proxy,require_encryption,is_force_ip);    
  }  

  public String getGlobalStatus(){
    if(this.core == null) return "SIP stack not initialized";
    return this.core.API_GetGlobalStatus(); 
  }  
  
  public boolean peerIsMizu(int i_dest){
    if(this.core == null) return false;
    return this.core.API_PeerIsMizu(i_dest);    
  }
  
  public boolean serverIsMizu(){
    if(this.core == null) return false;
    return this.core.API_ServerIsMizu();    
  }//serverIsMizu
  
  /**
   * The error text is passed to the core for translation; "" without settings.
   */
  public String getDiscReasonText(String errortext){
    if(this.core == null) return "";
    if(this.core.common == null) return "";
    return this.core.API_GetDiscReasonText(errortext);    
  }//getDiscReasonText
  
  /**
   * 0 when there is no core or after a logged failure.
   */
  public int shouldReset(){
    try{
      if(this.core == null) return 0;
      return this.core.API_ShouldReset();
    }
    catch(Throwable t1){
      logError(2,"SIPStack ShouldReset",t1);
    }
    return 0;
  }//shouldReset  
  
  /**
   * True when no core exists, and false after a logged failure.
   */
  public boolean shouldResetBeforeCall(){
    try{
      if(this.core == null) return true;
      return this.core.API_ShouldResetBeforeCall();
    }
    catch(Throwable t1){
      logError(2,"SIPStack ShouldResetBeforeCall",t1);
    }
    return false;
  }//shouldResetBeforeCall  
  
  /**
   * isBluetoothMode and isBluetoothActive apply the same test: an audio route of 8 or higher
   * counts as Bluetooth, so route 10 counts as well.
   */
  public boolean isBluetoothMode(){
    if(this.core == null) return false;
    if(this.core.common == null) return false;
    if(this.core.common.audioRoute >= 8) return true;
    return false;    
  }
  
  public boolean isBluetoothActive(){
    if(this.core == null) return false;
    if(this.core.common == null) return false;
    if(this.core.common.audioRoute >= 8) return true;
    return false;    
  }
  
  /**
   * The core parameters not exposed here are fixed at 0, false, "" and false around the caller's
   * values.
   */
  public boolean playSound(int dest, String soundfile,boolean islocal_sound,boolean feedback_should_ring,int playmode){
    if(this.core == null) return false;
    return this.core.API_PlaySound(dest, soundfile,0, false, islocal_sound,feedback_should_ring,playmode,"",false);
  }/*playSound*/
  
  /**
   * The input stream is handed to the core as is; false without a core or its settings.
   */
  public boolean streamSoundStream(int dest, int playmode,final InputStream ins){
    if(this.core == null || this.core.common == null) return false;
    return this.core.API_StreamSoundStream(dest, playmode, ins);
  }
  
  /**
   * streammediaLen is passed with the buffer, letting the core read only that many bytes.
   */
  public boolean streamSoundBuff(int dest, int playmode,byte []streammedia, int streammediaLen){
    if(this.core == null || this.core.common == null) return false;
    return this.core.API_StreamSoundBuff(dest, playmode, streammedia,streammediaLen);      
  }  

  public boolean stubInt(int value,int dest, int is_local){
    if(this.core == null) return false;
    
    return false;
  }
  
  public boolean stubString(String UNUSED){
    if(this.core == null) return false;
    
    return false;
  }
  

  public boolean stubStringBool(String secs_txt, boolean newstate){
    if(this.core == null) return false;
    
    return false;
  }

  
  /**
   * Changes only the stored route and logs the request as an event. For example, route 4 becomes 8
   * on activation, while route 10 stays 10.
   */
  public void  setBluetooth(boolean activate){ 
    try{
      if(this.core == null) return;
      if(this.core.common == null) return;
      this.core.common.log(5,"EVENT,apicall SetBluetooth "+(activate ? "true" : "false"));
      if(activate){
        // Route 10 already counts as Bluetooth, so it is kept rather than replaced by 8.
        if(this.core.common.audioRoute != 10){
          this.core.common.audioRoute = 8;     
        }
      }
      else{
        // Any route of 8 or above, 8 and 10 alike, falls back to 4; a route below 8 is left
        // unchanged.
        if(this.core.common.audioRoute >= 8){
          this.core.common.audioRoute = 4;  
        }    
      }        
    }
    catch(Throwable t1){
      logError(2,"SIPStack SetBluetooth",t1);
    }    
  }//setBluetooth 
  
  /**
   * More than one counted call means a conference: callCount 2 gives true, 1 or 0 gives false.
   */
  public boolean isConferenceActive(){
    if(this.core == null) return false;
    if(this.core.common != null) if(this.core.common.callCount > 1) return true;
    return false;
  }  
    
  /**
   * Requires the settings; a Throwable is logged and reported as false.
   */
  public boolean setSpeakerMode(boolean activate){
    try{
      if(this.core == null) return false;
      if(this.core.common == null) return false;
      return this.core.API_SetSpeakerMode(activate);
    }
    catch(Throwable t1){
      logError(2,"SIPStack SetSpeakerMode",t1);
      return false;
    }    
  }
  
  
  /**
   * "" both without a core and after a logged failure.
   */
  public String getIncomingDisplay(int i_dest){
    try{
      if(this.core == null) return "";
      return this.core.API_GetIncomingDisplay(i_dest);
    }
    catch(Throwable t1){
      logError(2,"SIPStack GetIncomingDisplay",t1);      
      return "";
    }    
  }  
  
  /**
   * The SSL context is handed to the core unchanged; false without a core or on failure.
   */
  public boolean setSslContext(SSLContext context){
    try{
      if(this.core == null) return false;
      return this.core.API_SetSSLContext(context);
    }
    catch(Throwable t1){
      logError(2,"SIPStack API_SetSSLContext",t1);      
      return false;
    }        
  }
  
  /**
   * Drains the shared log queue into one newline-separated string and empties the queue. Each line
   * is returned once only. Returns "" when queued logging is off (logPolling below 1) or the
   * queue is empty.
   */
  public String getLogs(){
    try{
      if(this.core == null || this.core.common == null || this.core.common.logPolling < 1 || this.core.common.logQueue == null) return "";
      // Skips allocation and locking entirely when there is nothing to drain.
      if(this.core.common.logQueue.size() <= 0) return "";
      if(logBuffer == null){
        logBuffer = new StringBuilder(); 
      }
      logBuffer.setLength(0);
      // Copying and clearing inside one block synchronized on the queue keeps other code that
      // locks the same list from adding a line between the copy and the clear.
      synchronized(this.core.common.logQueue){
        for(int i=0;i<this.core.common.logQueue.size();i++){
          logBuffer.append(this.core.common.logQueue.get(i));
          // Every entry, the last included, is followed by a newline; for example, entries "a" and
          // "b" give "a\nb\n".
          logBuffer.append('\n');
        }
        this.core.common.logQueue.clear();
      }
      return logBuffer.toString();
    }
    catch(Throwable t1){
      logError(2,"SIPStack GetLogs",t1);      
    }    
    return "";    
  }//getLogs
  
  /**
   * Falls back to AppSettings.logErrorStatic when no core or settings exist, so failures during
   * creation are still reported. Any error raised while logging is dropped.
   */
  private void logError(int i_importance, String s_where, Throwable t1){
    try{
      //this method cannot fail
      if(s_where == null) s_where = "unknown"+"null";
      
      if(this.core == null || this.core.common == null){
        AppSettings.logErrorStatic(s_where,t1);  
        return;
      }        
      
      // With settings available, the importance level is kept; the static fallback has no
      // importance parameter.
      this.core.common.logError(i_importance, s_where, t1);      
    }
    catch(Throwable t2){
      
    }
  }//logError
  

  
  /**
   * Registers the listener with the core; false without a core and its settings.
   */
  public boolean setNotificationListener(SIPNotificationListener listener){
    if(this.core == null || this.core.common == null) return false;
    return this.core.API_SetNotificationListener(listener);
  }
  
  /**
   * null both before initialization and when the core has no notification to return.
   */
  public SIPNotification getNotification(){
    if(this.core == null || this.core.common == null) return null;
    return this.core.API_GetNotification();
  }
  
  /**
   * pollSync and pollSyncEx make the same core call with true.
   */
  public String pollSync(){
    if(this.core == null || this.core.common == null) return "";
    return this.core.API_PollSync(true);
  }
  
  public String pollSyncEx(){
    if(this.core == null || this.core.common == null) return "";
    return this.core.API_PollSync(true);    
  }
  
  /**
   * poll, pollAsync and pollDefault all call API_Poll with true, so they behave the same.
   */
  public String poll(){
    if(this.core == null || this.core.common == null) return "";
    return this.core.API_Poll(true);    
  }
  
  public String pollAsync(){
    if(this.core == null || this.core.common == null) return "";
    return this.core.API_Poll(true); 
  }
  
  public String pollDefault(){
    if(this.core == null || this.core.common == null) return "";
    return this.core.API_Poll(true);    
  }
  
  /**
   * The notification text is parsed by the core; null before initialization.
   */
  public SIPNotification parseNotification(String ntfyText){
    if(this.core == null || this.core.common == null) return null;
    return this.core.API_ParseNotification(ntfyText);
  }
  
  /**
   * "" until both core and settings exist.
   */
  public String getAddress(){
    if(this.core == null || this.core.common == null) return "";
    return this.core.API_GetAddress();
  }  
  
  public String getLastRecFileName(){
    if(this.core == null || this.core.common == null) return "";
    return this.core.API_GetLastRecFileName();
  }  
  
  /**
   * False before initialization, otherwise the core's own test result.
   */
  public boolean test(){    
    if(this.core == null || this.core.common == null) return false;
    return this.core.API_Test();    
  } 
  
  /**
   * Returns the text "Not started" rather than "" when the stack is missing.
   */
  public String testEcho(String reffromserveralready){
    if(this.core == null || this.core.common == null) return "Not started";
    return this.core.API_TestEcho(reffromserveralready);    
  } 
  
 /**
  * Bulk parameters need the settings, while the single-value setParameter overloads below need
  * only the core.
  */
 public boolean setParameters(String text){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SetParameters(text);
 }
 
 /**
  * The Java type of value selects the matching API_SetParameter overload; string, int, long and
  * boolean are offered.
  */
 public boolean setParameter(String name,String value){
   if(this.core == null) return false;
   return this.core.API_SetParameter(name,value);    
 }  
 
 public boolean setParameter(String name,int value){
   if(this.core == null) return false;
   return this.core.API_SetParameter(name,value);
 }
 
 public boolean setParameter(String name,long value){
   if(this.core == null) return false;
   return this.core.API_SetParameter(name,value);
 }
 
 public boolean setParameter(String name,boolean flag){
   if(this.core == null) return false;
   return this.core.API_SetParameter(name,flag);    
 }   
 
 /**
  * The setLineParameter family sets a value for one destination and i_com. The method name or
  * parameter type picks the core overload for string, int, long or boolean values.
  */
 public boolean setLineParameter(int i_dest, String name, String prm,int i_com){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SetLineParameter(i_dest, name, prm, i_com);
 } 

 public boolean setLineParameter(int i_dest, String name, int prm, int i_com){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SetLineParameter(i_dest, name, prm, i_com);
 } 

 public boolean setLineParameterLong(int i_dest, String name, long prm, int i_com){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SetLineParameter(i_dest, name, prm, i_com);
 } 

 public boolean setLineParameterBool(int i_dest, String name, boolean prm, int i_com){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SetLineParameter(i_dest, name, prm, i_com);
 } 
 
 /**
  * Per-line lookup returning "" before initialization.
  */
 public String getLineParameter(int i_dest, String name){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetLineParameter(i_dest, name);
 }
 
 /**
  * Global parameter lookup; "" before initialization.
  */
 public String getParameter(String key){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetParameter(key);    
 }
 
 /**
  * The SSID text goes to the core unchanged.
  */
 public boolean setSsid(String ssid){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SetSSID(ssid);    
 }  
 
 /**
  * i_com is forwarded to the core's delete; false before initialization.
  */
 public boolean delSettings(int i_com){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_DelSettings(i_com);    
 }
 
 public String getConfigHash(){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetConfigHash(); 
 }
 
 /**
  * -1 when the stack is missing; other values come from the core.
  */
 public int isEncrypted(){
   if(this.core == null || this.core.common == null) return -1;
   return this.core.API_IsEncrypted();
 }  

 /**
  * The directory getters return "" until both core and settings exist.
  */
 public String getBindir(){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetBindir();    
 }

 public String getWorkdir(){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetWorkdir();    
 }
 
 public String getAltWorkdir(){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_GetAltWorkdir();
 }
 
 public String getLogPath(){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_GetLogPath(); 
 }
 
 /**
  * The recorded-file operations need both core and settings and return false otherwise.
  */
 public boolean recFilesDel(){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_RecFiles_Del();    
 }
 
 public boolean recFilesClear(){
   if(this.core == null || this.core.common == null) return false;  
   return this.core.API_RecFiles_Clear();
 }
 
 public boolean recFilesUpload(){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_RecFiles_Upload();    
 }  

 /**
  * The no-argument form asks the core without a destination, and the other names one.
  */
 public String getVad(){
   if(this.core == null || this.core.common == null) return "";   
   return this.core.API_VAD();
 } 

 public String getVad(int i_dest){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_VAD(i_dest);
 }

 public String getRtpStat(int i_dest){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_RTPStat(i_dest);    
 } 

 /**
  * -1 is passed as the destination when none is given.
  */
 public String getRtpStat(){
   if(this.core == null || this.core.common == null) return "";  
   return this.core.API_RTPStat(-1);
 }  

 /**
  * isRegistered and isRegisteredState ask two different core methods.
  */
 public boolean isRegistered(){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_IsRegistered();
 }

 public boolean isRegisteredState(){
   if(this.core == null || this.core.common == null) return false;  
   return this.core.API_Registered();
 }

 /**
  * 0 before initialization; otherwise the core's extended registration value.
  */
 public int getRegisteredEx(){
   if(this.core == null || this.core.common == null) return 0;  
   return this.core.API_IsRegisteredEx();    
 } 
 
 /**
  * saveFile, saveFileRaw and saveFileRemote forward the path and content to the matching core
  * method.
  */
 public boolean saveFile(String filenameWithPath, String content){     
   if(this.core == null || this.core.common == null) return false;
   
   return this.core.API_SaveFile( filenameWithPath,  content);
 } 
 
 public boolean saveFileRaw(String filenameWithPath, String content){
   if(this.core == null || this.core.common == null) return false;
   
   return this.core.API_SaveFileRaw( filenameWithPath,  content);
 }
 
 public boolean saveFileRemote(String filenameWithPath, String content){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SaveFileRemote( filenameWithPath,  content);     
 }  
 
 /**
  * Returns "" when the stack is missing; the path goes to the core as given.
  */
 public String loadFile(String filenameWithPath){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_LoadFile(filenameWithPath);

 } 
 
 /**
  * The remote load reports only a boolean, while loadFileRemoteSync returns the loaded text.
  */
 public boolean loadFileRemote(String filename){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_LoadFileRemote(filename);

 } 
 
 public String loadFileRemoteSync(String filename){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_LoadFileRemoteSync(filename);   

 } 
 
 /**
  * httpGet and httpReq return the response text, httpPost and httpReqAsync only a boolean.
  */
 public String httpGet(String fileAndOrQuery){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_HTTPGet(fileAndOrQuery);   
 }
 
 public boolean httpPost(String filename, String data){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_HTTPPost(filename, data);   
 }
 
 public String httpReq(String filename, String data){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_HTTPReq(filename, data);      
 } 
 
 public boolean httpReqAsync(String filename, String data){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_HTTPReqAsync(filename, data);         
 }

 /**
  * Needs only the core, unlike most calls around it.
  */
 public boolean clearCredentials(){
   if(this.core == null) return false; 
   return this.core.API_ClearCredentials();     
 }

 /**
  * The shorter sendSipMessage overloads fill the omitted content type and SIP URLs with "".
  */
 public boolean sendSipMessage(int i_dest,String message_txt, String contentType_txt,String sipurlFrom_txt,String sipurlTo_txt){
   if(this.core == null || this.core.common == null) return false;  
   return this.core.API_SendSIPMessage(i_dest, message_txt, contentType_txt, sipurlFrom_txt, sipurlTo_txt);  
 }
 
 public boolean sendSipMessage(int i_dest,String message_txt, String contentType_txt,String sipurlFrom_txt){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_SendSIPMessage(i_dest, message_txt, contentType_txt, sipurlFrom_txt,"");
 } 
 
 public boolean sendSipMessage(int i_dest,String message_txt, String contentType_txt){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SendSIPMessage(i_dest,message_txt,contentType_txt,"","");
 }    
 
 public boolean sendSipMessage(int i_dest,String message_txt){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SendSIPMessage(i_dest,message_txt,"","","");
 }

 
 /**
  * The file name is forwarded to the core's raw SIP send.
  */
 public boolean sendSip(String savefilename){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SendSIP(savefilename);
 }

 /**
  * Header and SDP lookups return "" before initialization.
  */
 public String getSipHeader(int i_dest,String name_txt){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetSIPHeader(i_dest, name_txt);
 }

 public String getSdpField(int i_dest,String key_txt){
   if(this.core == null || this.core.common == null) return "";   
   return this.core.API_GetSDPField(i_dest, key_txt);
 }

 /**
  * The cseq and direction select the message in the core.
  */
 public String getSipMessage(int i_dest,int i_cseq,int i_direction){
   if(this.core == null || this.core.common == null) return "";   
   return this.core.API_GetSIPMessage(i_dest, i_cseq, i_direction);
 }

 /**
  * The header text is handed over as is.
  */
 public boolean setSipHeader(int i_dest,String sipheader_txt){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_SetSIPHeader(i_dest, sipheader_txt);       	
 }
 
 /**
  * i_overwrite is forwarded unchanged.
  */
 public boolean setSdpField(int i_dest,String key_txt,int i_overwrite){
   if(this.core == null || this.core.common == null) return false;   
   return this.core.API_SetSDPField(i_dest, key_txt, i_overwrite);       	
 }
 
 /**
  * The extension value can be an int or a string; each maps to its own core overload.
  */
 public boolean rtpHeaderExtension(int i_dest,int id, int value){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_RTPHeaderExtension(i_dest, id,value);    	
 }
 
 public boolean rtpHeaderExtension(int i_dest,int id, String spokennumber){
   if(this.core == null || this.core.common == null) return false;   
   return this.core.API_RTPHeaderExtension(i_dest, id, spokennumber);    	
 }
 
 public boolean ed137Ptt(int i_dest,int ptt_in_mode, int i_ignore){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_ED137PTT(i_dest, ptt_in_mode, i_ignore);    	
 } 
 
 /**
  * The two-argument form passes -1 for i_ignore.
  */
 public boolean ed137Ptt(int i_dest, int ptt_in_mode){
   if(this.core == null || this.core.common == null) return false;    
   return this.core.API_ED137PTT(i_dest, ptt_in_mode, -1);
 }

 /**
  * uui_str and flags go to the core unchanged.
  */
 public boolean setUui(int i_dest,String uui_str, int i_flags){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SetUUI(i_dest, uui_str, i_flags);	 
 }
 
 /**
  * -1 before initialization; the text form returns "".
  */
 public int getLineStatus(int i_dest){
   if(this.core == null || this.core.common == null) return -1;
   return this.core.API_GetLineStatus(i_dest);

 } 
 
 public String getLineStatusText(int i_dest){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetLineStatusText(i_dest);
 } 
 
 /**
  * "" until both core and settings exist.
  */
 public String getLastCallDetails(){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetLastCallDetails();
 }
 
 /**
  * forceupdate is forwarded; "" before initialization.
  */
 public String getMySipUri(boolean forceupdate){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetMySIPURI(forceupdate);
 }
 
 /**
  * The profile number text selects which status the core reports.
  */
 public String getProfileStatusText(String profilenumber){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_GetProfileStatusText(profilenumber);       
 }
 
 /**
  * False before initialization.
  */
 public boolean isIncomingVideo(){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_IsIncomingVideo();
 }
 
 /**
  * The last received and sent INVITE texts are "" before initialization.
  */
 public String getLastRecInvite(){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetLastRecInvite();   
 }

 public String getLastSentInvite(){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetLastSentInvite();
 }           

 /**
  * cseq selects the message in the core's lookup.
  */
 public String getLastRecSipMessage(String cseq){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_GetLastRecSIPMessage(cseq); 
 }
 
 /**
  * The one-argument form leaves the importance to the core's own overload; the other passes it
  * explicitly.
  */
 public boolean addLog(String message){
   if(this.core == null || this.core.common == null) return false; 
  return this.core.API_AddLog(message);    
 }
 
 public boolean addLog(int i_importance,String message){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_AddLog(i_importance,message);
 }
 
 /**
  * Pushes the contact list text to the core in one call.
  */
 public boolean pushContactlist(String content){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_PushContactlist(content);    
 }

 /**
  * Presence getters return "" and setters false before initialization.
  */
 public String getPresenceStatus(){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_GetPresenceStatus();    
 }
 
 public boolean setPresenceStatus(String status){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_SetPresenceStatus(status);
 }
 
 public boolean checkPresence(String param){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_CheckPresence(param);    
 }
 
 /**
  * checkBlf and disableBlf forward the parameter unchanged.
  */
 public boolean checkBlf(String param1){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_CheckBLF(param1);     
 }
 
 public boolean disableBlf(String param1){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_DisableBLF(param1);
 }//disableBlf
 
 /**
  * Forwards to the core's unsubscribe; false before initialization.
  */
 public boolean unsubscribe(){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_Unsubscribe();
 }
  
 /**
  * The id text is forwarded unchanged.
  */
 public boolean newUser(String uuidIn){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_NewUser(uuidIn);      
 }

 /**
  * Black- and whitelist setters replace the list, the add methods append one entry, and the
  * getters return "" before initialization.
  */
 public boolean setBlacklist(String blacklist){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_SetBlacklist(blacklist);    
 }
 
 public boolean addToBlacklist(String blacklistentry){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_AddToBlacklist(blacklistentry);     
 }
 
 public String getBlacklist(){
   if(this.core == null || this.core.common == null) return "";  
   return this.core.API_GetBlacklist();
 }
 
 public boolean setWhitelist(String whitelist){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_SetWhitelist(whitelist);    
 }
 
 public boolean addToWhitelist(String whitelistentry){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_AddToWhitelist(whitelistentry);    
 }
 
 public String getWhitelist(){
   if(this.core == null || this.core.common == null) return "";  
   return this.core.API_GetWhitelist();    
 }
 
 /**
  * False before initialization.
  */
 public boolean numExists(){
   if(this.core == null || this.core.common == null) return false;  
   return this.core.API_NumExists();
 }
 
 /**
  * The contact setters and getters key each contact by its display name and forward both values
  * unchanged.
  */
 public boolean setContact(String displayname,String phonesnumberTxt){
   if(this.core == null || this.core.common == null) return false;   
   return this.core.API_SetContact(displayname, phonesnumberTxt);     
 }
 
 public boolean setContactPhone(String displayname,String phonesnumberTxt){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_SetContactPhone(displayname, phonesnumberTxt);   
 }
 
 public boolean setContactSip(String displayname,String sipuriTxt){
   if(this.core == null || this.core.common == null) return false;    
   return this.core.API_SetContactSIP(displayname,sipuriTxt);
 }
 
 public boolean setContactName(String displayname,String newnameTxt){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_SetContactName(displayname, newnameTxt);   
 }
 
 public boolean setContactSpeedDial(String displayname,String speeddialTxt){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_SetContactSpeedDial(displayname, speeddialTxt);   
 }
 
 public boolean setContactStatus(String displayname,String statusTxt){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_SetContactStatus(displayname, statusTxt);   
 }  

 public String getContactPhone(String displayname){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_GetContactPhone(displayname);   
 }  

 public String getContactSip(String displayname){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetContactSIP(displayname);   
 } 
 
 public String getContactName(String displayname){
   if(this.core == null || this.core.common == null) return "";  
   return this.core.API_GetContactName(displayname);   
 } 
 
 public String getContactSpeedDial(String displayname){
   if(this.core == null || this.core.common == null) return "";
   return this.core.API_GetContactSpeedDial(displayname);
 }
 
 /**
  * Adds or removes a whole contact record through the core.
  */
 public boolean addContact(String contact){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_AddContact(contact);    
 }
 
 public boolean delContact(String displayname){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_DelContact(displayname);     
 }
 
 public String getContact(String displayname){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_GetContact(displayname);    
 }
 
 /**
  * Both presence lookups take the same parameter and differ only in the core method they call.
  */
 public String getContactPresence(String param1){
   if(this.core == null || this.core.common == null) return "";    
   return this.core.API_GetContactPresence(param1);    
 }
 
 public String getContactPresenceStr(String param1){
   if(this.core == null || this.core.common == null) return "";    
   return this.core.API_GetContactPresenceStr(param1);    
 }
 
 /**
  * Bulk contact set and get; "" or false before initialization.
  */
 public boolean setContacts(String content){
   if(this.core == null || this.core.common == null) return false;  
   return this.core.API_SetContacts(content);    
 }
 
 public String getContacts(){
   if(this.core == null || this.core.common == null) return "";    
   return this.core.API_GetContacts();   
 }
 
 /**
  * The one-argument form names a destination, and the other leaves it to the core.
  */
 public boolean checkVoicemail(int i_dest){
   if(this.core == null || this.core.common == null) return false;  
   return this.core.API_CheckVoicemail(i_dest);   
 }

 public boolean checkVoicemail(){
   if(this.core == null || this.core.common == null) return false;   
   return this.core.API_CheckVoicemail();    
 }  

 /**
  * Starts recording for one destination through the core.
  */
 public boolean record(int i_dest){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_Record(i_dest);    
 }
 
 /**
  * "" before initialization.
  */
 public String getMac(){
   if(this.core == null || this.core.common == null) return "";  
   return this.core.API_GetMAC();    
 }
 
 /**
  * i_as_description is forwarded to choose the list format.
  */
 public String getAudioDeviceList(int i_as_description){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_GetAudioDeviceList(i_as_description);   
 }
 
 public boolean setAudioDevice(int i_type,String device){
   if(this.core == null || this.core.common == null) return false;    
   return this.core.API_SetAudioDevice(i_type, device);     
 }
 
 public String getAudioDevice(int i_type){
   if(this.core == null || this.core.common == null) return "";  
   return this.core.API_GetAudioDevice(i_type);   
 }
 
 /**
  * The three-argument setter also forwards i_check to the core.
  */
 public boolean setAudioDevice(int i_type,String device,int i_check){
   if(this.core == null || this.core.common == null) return false;
   return this.core.API_SetAudioDevice(i_type, device,i_check);    
 }  

 /**
  * The getCallerId overloads add a destination and then a cid_source, each going to the matching
  * core overload.
  */
 public String getCallerId(){
   if(this.core == null || this.core.common == null) return "";    
   return this.core.API_GetCallerID();    
 }
 
 public String getCallerId(int i_dest){
   if(this.core == null || this.core.common == null) return "";    
   return this.core.API_GetCallerID(i_dest);    
 }
 
 public String getCallerId(int i_dest,int cid_source){
   if(this.core == null || this.core.common == null) return "";    
   return this.core.API_GetCallerID(i_dest,cid_source);    
 }
 
 /**
  * "" before initialization.
  */
 public String getLineDetails(int i_dest){
   if(this.core == null || this.core.common == null) return ""; 
   return this.core.API_GetLineDetails(i_dest);       
 }
 
 /**
  * -1 before initialization.
  */
 public int getHiddenLine(){
   if(this.core == null || this.core.common == null) return -1; 
   return this.core.API_HiddenLine();    
 }

 /**
  * Both names go to the core unchanged; false before initialization.
  */
 public boolean credentialsChanged(String userName, String domainName){
   if(this.core == null || this.core.common == null) return false; 
   return this.core.API_CredentialsChanged(userName, domainName);     
 }
 
 /**
  * Does nothing when the stack is missing.
  */
 public void noUnregister(){
   if(this.core == null || this.core.common == null) return; 
   this.core.API_NoUnregister();  
 }//noUnregister
 
 /**
  * "" before initialization.
  */
 public String getDeviceId(){
   if(this.core == null || this.core.common == null) return "";  
   return this.core.API_GetDeviceID();   
 }
 
 /**
  * Treats a missing stack and any Throwable alike as terminated.
  */
 public boolean isTerminated(){
   try{
    if(this.core == null || this.core.common == null) return true;  
    return this.core.API_IsTerminated();
   }
   catch(Throwable t1){
     return true;
   }
 }
 
 /**
  * Collapses the detailed push state into four results: 0 when disabled, 3 for state 23, 2 for
  * states 12 or 13, and 1 for any other state. For example, state 13 gives 2 and state 5 gives 1.
  * It reports 1 when the stack is missing or the query throws.
  */
 public int getPushNotifications(){
   try{
     if(this.core == null || this.core.common == null) return 1;
     int pushState = this.core.common.getPushState(true);
     // The debug line is built only at log level 5 or above.
     if(this.core.common.logLevel >= 5) this.core.common.debug("apireq2 "+AppSettings.pushStateName(pushState));
     if(pushState == 0) return 0; //disabled
     else if(pushState == 23) return 3; //gateway
     else if(pushState == 12 || pushState == 13) return 2; //direct
     return 1; //ON
   }
   catch(Throwable t1){
     logError(2,"SIPStack API_GetPushNotifications",t1);
     return 1;
   }
 }//API_GetPushNotifications      
 
 /**
  * Unlike getPushNotifications, this returns the detailed state unchanged and uses -1 for a
  * missing stack or a failure. b_here_and_now is passed to getPushState.
  */
 public int getPushNotificationsEx(boolean b_here_and_now){
   try{
     if(this.core == null || this.core.common == null) return -1;
     int pushState = this.core.common.getPushState(b_here_and_now);
     if(this.core.common.logLevel >= 5) this.core.common.debug("apireq1 "+AppSettings.boolToString(b_here_and_now)+" "+AppSettings.pushStateName(pushState));
     return pushState; //return unchanged
   }
   catch(Throwable t1){
     logError(2,"SIPStack API_GetPushNotificationsEx",t1);
     return -1;
   }
 }//API_GetPushNotificationsEx        
 
 /**
  * Maps the requested push mode onto the stored setting. Values outside 0..3 fall back to the
  * current AppSettings.pushSetting. Empty or too-short identifiers are discarded rather than
  * rejected. A request for 1 can be promoted to 3 when a gateway and identifiers are available.
  * Returns false when push stays unusable after the change.
  */
 public boolean setPushNotifications(int i_push_user_wants_android,String clientid_from_os_notification_system,String package_and_class_names,String gateway_base_uri){
   try{
     if(this.core == null || this.core.common == null) return false;
     
     // Any request other than 0 is refused while pushUnavailable is set, but a request to disable
     // still goes ahead.
     if(i_push_user_wants_android != 0 && AppSettings.pushUnavailable) return false;
     // With a support level below 1, the current status is raised as an event and the call fails
     // before anything is stored.
     if(AppSettings.pushSupportLevel < 1){
       this.core.common.raiseEvent("EVENT,push "+common.pushStatus);
       return false;
     }
     

       
     if(this.core.common.logLevel >= 5) this.core.common.log(5,"EVENT,apicall API_SetPushNotifications "+AppSettings.intToString(i_push_user_wants_android)+" / "+clientid_from_os_notification_system+" / "+package_and_class_names+" / "+gateway_base_uri);
     // Captured before any change, so an out-of-range request falls back to the setting in force
     // when the call began.
     final int default_push_wants_android = AppSettings.pushSetting;
     // Readiness before the change is kept to compare with readiness afterward, which decides on
     // runtime initialization.
     int state_before = this.core.common.getPushReadiness();
     int final_push_wants_android = i_push_user_wants_android;      
     
     // For example, a request of 7 or -1 is replaced by the stored pushSetting.
     if(final_push_wants_android < 0 || final_push_wants_android > 3) final_push_wants_android = default_push_wants_android;      
     // Only the stored fallback can fail here: it is rejected when it is below -1 or above 3, so a
     // stored -1 passes.
     if(final_push_wants_android < -1 || final_push_wants_android > 3){
       if(this.core.common.logLevel >= 5) this.core.common.log(5,"WARNING,invalid push state "+AppSettings.intToString(final_push_wants_android));
       return false;
     }        
     
     this.common.pushApiUsed = true;

     // null arguments become "" so the length checks below cannot throw; an empty value later
     // means keep what is stored.
     if(clientid_from_os_notification_system == null) clientid_from_os_notification_system = "";
     if(package_and_class_names == null) package_and_class_names = "";
     if(gateway_base_uri == null) gateway_base_uri = "";
     

     // A token of 1 to 3 characters is dropped: "abc" becomes "" and the stored id is kept, while
     // "abcd" is used.
     if(clientid_from_os_notification_system.length() > 0 && clientid_from_os_notification_system.length() < 4){
       if(this.core.common.logLevel >= 5) this.core.common.log(5,"WARNING,invalid clientid / token: "+clientid_from_os_notification_system);
       clientid_from_os_notification_system = "";
     }


     
     // A package name of 1 or 2 characters is dropped in the same way.
     if(package_and_class_names.length() > 0 && package_and_class_names.length() < 3){
       if(this.core.common.logLevel >= 5) this.core.common.log(5,"WARNING,invalid packagename: "+package_and_class_names);
       package_and_class_names = "";
     }

     // A single trailing semicolon is removed; for example, "com.example.App;" becomes
     // "com.example.App". Only one semicolon is stripped.
     if(package_and_class_names.length() > 0) if(package_and_class_names.charAt(package_and_class_names.length()-1) == ';') package_and_class_names = package_and_class_names.substring(0, package_and_class_names.length()-1);
     

           
     // A request for 1 becomes 3 when four conditions hold: a gateway is given, a client id is
     // supplied or stored, a package name is supplied or known, and the stored setting is not 2.
     // Neither the primary nor the alternate transport may be 12 or 23.
     if(final_push_wants_android == 1){
       if(gateway_base_uri.length() > 0){
         if(clientid_from_os_notification_system.length() > 0 || AppSettings.fcmClientId.length() > 0){
           if(package_and_class_names.length() > 0 || this.core.common.getPackageName().length() > 0){
             if(AppSettings.pushSetting != 2){ 

               if(this.core.common.pushTransport != 12 && this.core.common.pushTransport != 23){
                 if(this.core.common.altPushTransport != 12 && this.core.common.altPushTransport != 23){
                   final_push_wants_android = 3; //gateway
                 }
               }

             }           
           }//package
         }//fcmclientid
       }//gateway specified
     }//push
     


     // The gateway is stored only for modes 1 and 3. Modes 0 and 2 leave the stored gateway
     // untouched, and an unchanged value is not written again.
     if(gateway_base_uri.length() > 0){
       if(final_push_wants_android > 0 && final_push_wants_android != 2){ //gateway 
         if(!gateway_base_uri.equals(AppSettings.fcmGateway)){
           AppSettings.fcmGateway = gateway_base_uri;
           this.core.API_SetParameter("fcmgateway", gateway_base_uri);
         }
       }
     }
     

     
     // The client id is stored whenever it is non-empty and differs, regardless of mode, both in
     // the static field and as a parameter.
     if(clientid_from_os_notification_system.length() > 0){
       if(!clientid_from_os_notification_system.equals(AppSettings.fcmClientId)){
         AppSettings.fcmClientId = clientid_from_os_notification_system;
         this.core.API_SetParameter("fcmclientid", clientid_from_os_notification_system);
       }
     }
     

     
     // The package name follows the same store-if-changed rule as the client id.
     if(package_and_class_names.length() > 0){
       if(!package_and_class_names.equals(AppSettings.packageName)){
         AppSettings.packageName = package_and_class_names;      
         this.core.API_SetParameter("packagename", package_and_class_names);
       }
     }
     


     // The note is written before setPushSetting, so its "from" part still shows the old value.
     if(AppSettings.pushSetting != final_push_wants_android) common.saveNote("note_lastpushapiset", "from "+AppSettings.intToString(AppSettings.pushSetting)+" to "+AppSettings.intToString(final_push_wants_android)+"  "+AppSettings.contextInfo());
     
     // The resolved mode is applied with the extra value 5.
     this.core.common.setPushSetting(final_push_wants_android,5);
     if(this.core.common.logLevel >= 5) this.core.common.log(5,"EVENT,push notification fcm state set to "+AppSettings.pushStateName(final_push_wants_android)+" "+AppSettings.pushStateName(this.core.common.getPushState(false)));
   
     // Runtime initialization is tried only when push is wanted, the stack has started, a main
     // thread exists and the push transport is below 10.
     if(final_push_wants_android > 0 && this.core.common.startTick != 0 && this.core.mainthread != null && this.core.common.pushTransport < 10){
       int state_after = this.core.common.getPushReadiness();
       // Example: request 1, readiness 0 before and 1 or 3 after, leads to a direct registration.
       boolean UA_and_offline_creds = ((final_push_wants_android == 1 || final_push_wants_android == 2) && state_before == 0 && (state_after == 1 || state_after == 3));
     
       if(UA_and_offline_creds){
         if(this.core.common.logLevel >= 5) this.core.common.debug("runtime init via direct");
         this.core.API_Register();
       }

       // Example: request 3 with readiness 0 before and 2 after sends command 34 to the main
       // thread, but only when the gateway is reachable and the thread is not stopping. With
       // request 1 and readiness 3 after, both branches run.
       boolean UA_and_offline_cfg = ((final_push_wants_android == 1 || final_push_wants_android == 3) && state_before == 0 && (state_after >= 2)); 
       if(UA_and_offline_cfg){   
         if(this.core.common.gatewayReachable() && !this.core.mainthread.stopping){
           if(this.core.common.logLevel >= 5) this.core.common.debug("runtime init via gateway");
           this.core.mainthread.handleCommand(34,null,-1,"","");
         }
       }
     }    
     
     // Readiness is read again after all changes. A request that resolves to 0 always returns true
     // at this point.
     if(final_push_wants_android > 0 && this.core.common.getPushReadiness() < 1){
       if(this.core.common.logLevel >= 5) this.core.common.log(5,"WARNING,unable to set push");
       return false; 
     }

     return true;
   }
   catch(Throwable t1){
     // A Throwable anywhere in the update is logged and reported as false. Parameters already
     // stored before the failure remain in place.
     logError(2,"SIPStack API_SetPushNotifications",t1);
     return false;
   }    
 
 
 }//API_SetPushNotifications
  
  
}
