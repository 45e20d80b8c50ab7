/*
 * A Swing applet that is the phone's main window, and that also runs standalone when main puts it
 * into a JFrame. init creates an AppSettings linked back to this object and hands the rest of
 * startup to ConfigLoader.onInit. start arms a one-shot 500 ms StartupTimerListener; stop halts
 * the timers and may save the account fields, and destroy stops the SIP core. jbInit places
 * fixed-position components with XYLayout and wires each button to a SipCore member, with call
 * actions on their own threads so the event thread does not block. SIP core notifications become
 * status text or chat messages, posted back to the Swing thread with invokeLater.
 */
package quarivia;

import java.awt.Button;
import java.awt.Color;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.net.URLDecoder;
import java.util.Locale;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

/**
 * The phone's main window: a Swing applet that also runs standalone in a frame (main). init
 * builds the settings and runs ConfigLoader.onInit, which ends in jbInit.
 */
@SuppressWarnings("removal")
public class QuariVia extends JApplet {
    /** Startup parameters, one name=value a line, lines separated by CRLF. */
    static String commandline = "";
    static int stopfromapi = 0;
    /**
     * Set only by main, so it stays null when the class runs as a browser applet.
     */
    static JFrame mainframe = null;
    /**
     * The most recently constructed instance, assigned in the constructor.
     */
    static QuariVia appletx = null;

    /**
     * True only for an instance created by main; getParameter then reads system properties instead
     * of applet parameters.
     */
    boolean isStandalone = false;
    AppSettings common = null;
    CallManager mainthread = null;
    int modulestatus = 0;
    Locale deflocale = null;
    int[] blinkiglines = new int[6];
    int generatedhkeys = 0;
    int sipstackstartfrom = 0;
    int loadedcfgfileversion = 0;
    /**
     * A time, compared with AppSettings.now(), at or after which QuariviaTick saves the account
     * fields; 0 means no save is pending.
     */
    long asynccfgsave = 0;
    /**
     * Created on first use by showLogs and reused afterwards; destroy disposes it.
     */
    LogFrame logframe = null;
    /**
     * Created on first use by showChat; once it exists, onNotification shows incoming chats even
     * when displayChat is 0.
     */
    ChatFrame chatframe = null;
    boolean iscompact = false;
    boolean auto_call = false;
    int auto_register = 0;
    boolean auto_capabilityrequest = false;
    boolean auto_natkeepalive = false;
    boolean wrongserveraddress = false;
    String cfgproxyaddress = "";
    String usr_proxydomainandport = "";
    String origproxyaddress = "";
    /**
     * Mirrors the server field only as last set through SetFieldServer; typing in the field does
     * not update it.
     */
    String serverdomainandport = "";
    // the server and proxy a TLS connection compares, and the proxy credentials request (1 asked, 0 error, 3 done, 4 cancelled)
    String serveraddr = "";
    String proxyaddr = "";
    int serverport = 0;
    int proxyport = 0;
    int asyncneedproxyauthui = 0;
    /**
     * Mirrors the username field only as last set through SetFieldUsername.
     */
    String usr_username = "";
    String color_background = "";
    String color_label_background = "";
    String color_label_foreground = "";
    String color_edit_background = "";
    String color_edit_foreground = "";
    String color_buton_background = "";
    String color_buton_foreground = "";
    String color_other_foreground = "";
    Color deftextcolor = Color.black;
    boolean usestatuscolors = true;
    boolean hascalltosetting = false;
    int runtimerdone = 0;
    /**
     * While true, MainTimerListener skips its tick.
     */
    boolean wpthreadrunning = false;
    javax.swing.Timer maintimer = null;
    /**
     * One-shot startup timer; once it is non-null, start does nothing.
     */
    javax.swing.Timer starttimer = null;
    int inittimerdone = 0;

    // components: created with the object, since ConfigLoader touches them before jbInit runs
    XYLayout xYLayout1 = new XYLayout();
    Label label1 = new Label("Password");
    Label label2 = new Label("Username");
    Label label3 = new Label("Call to");
    Label label4 = new Label("Server");
    Label label5 = new Label("");
    Label label7 = new Label("");
    JLabel jLabel1 = new JLabel("Auth name");
    JLabel jLabel2 = new JLabel("Speaker");
    JLabel jLabel3 = new JLabel("Microphone");
    JLabel jLabel4 = new JLabel("Display name");
    JLabel jLabel1xx = new JLabel("");
    JTextField field_server = new JTextField();
    JTextField field_username = new JTextField();
    JPasswordField field_password = new JPasswordField();
    JTextField field_authusername = new JTextField();
    JTextField field_displayname = new JTextField();
    JTextField field_callto = new JTextField();
    JCheckBox jCheckBox1 = new JCheckBox("Save settings", true);
    JButton jButton1 = new JButton("1");
    JButton jButton2 = new JButton("2");
    JButton jButton3 = new JButton("3");
    JButton jButton4 = new JButton("4");
    JButton jButton5 = new JButton("5");
    JButton jButton6 = new JButton("6");
    JButton jButton7 = new JButton("7");
    JButton jButton8 = new JButton("8");
    JButton jButton9 = new JButton("9");
    JButton jButton10 = new JButton("*");
    JButton jButton11 = new JButton("0");
    JButton jButton12 = new JButton("#");
    JButton jButton13 = new JButton("Chat");
    JButton jButton14 = new JButton("SMS");
    JButton jButton15 = new JButton("Redial");
    JButton jButton16 = new JButton("Logs");
    JButton jButton17 = new JButton("Call");
    JButton jButton18 = new JButton("Hangup");
    JButton jButton19 = new JButton("Hold");
    JButton jButton20 = new JButton("Transfer");
    JButton jButton21 = new JButton("Conference");
    JButton jButton22 = new JButton("Mute");
    JButton jButton23 = new JButton("Audio");
    JButton jButton24 = new JButton("Forward");
    JButton jButton25 = new JButton("Accept");
    JButton jButton26 = new JButton();
    JButton jButton27 = new JButton();
    JButton jButton28 = new JButton();
    JButton jButton29 = new JButton("Debug");
    JButton jButton30 = new JButton("Video");
    JButton jButton31 = new JButton("Stop video");
    Button button1 = new Button("Connect");
    Button button2 = new Button("SMS");
    Button button3 = new Button("Send");
    Button button4 = new Button("Clear");
    Button button5 = new Button("Copy");
    // the speaker (1, 3) and microphone (2, 4) volumes, in percent
    JSlider jSlider1 = new JSlider(0, 100, 100);
    JSlider jSlider2 = new JSlider(0, 100, 100);
    /**
     * The vertical sliders share the setting of the horizontal ones: 544 writes volumeout like
     * 542, and 545 writes volumein like 543.
     */
    JSlider jSlider3 = new JSlider(JSlider.VERTICAL, 0, 100, 100);
    JSlider jSlider4 = new JSlider(JSlider.VERTICAL, 0, 100, 100);
    JTextArea jTextArea1 = new JTextArea();
    JScrollPane jScrollPane1 = new JScrollPane(jTextArea1);

    public QuariVia() {
        appletx = this;
    }

    /** Starts the phone standalone: the arguments are the startup parameters (name=value). */
    public static void main(String[] args) {
        // Each argument becomes one CRLF-bounded line, with CRLF also before the first and after
        // the last; e.g. {"a=1","b=2"} gives "\r\na=1\r\nb=2\r\n", and no arguments give "".
        commandline = args.length > 0 ? "\r\n" + String.join("\r\n", args) + "\r\n" : "";
        // Builds the frame and runs init and start on the Swing event thread.
        javax.swing.SwingUtilities.invokeLater(() -> {
            QuariVia phone = new QuariVia();
            phone.isStandalone = true;
            mainframe = new JFrame("QuariVia");
            // The frame does not close on its own; closing is handled by the AppletWindowCloser
            // listener added next.
            mainframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            mainframe.addWindowListener(new AppletWindowCloser(new AppletWindowListener(phone)));
            mainframe.getContentPane().add(phone);
            // init then start, the order an applet container uses.
            phone.init();
            phone.start();
            // a service (platform=linservice and the like) runs without its window
            if (AppSettings.isService) return;
            // The frame is packed and shown only when not running as a service.
            mainframe.pack();
            mainframe.setVisible(true);
        });
    }

    @Override
    public void init() {
        // A fresh AppSettings on each init; attach gives it this window.
        common = new AppSettings();
        common.attach(this);
        new ConfigLoader(this, common).onInit();
    }

    @Override
    public void start() {
        // Only the first call arms the startup timer. starttimer stays set afterwards, so later
        // calls return here, even after stop.
        if (starttimer != null) return;
        inittimerdone = 2;
        starttimer = new javax.swing.Timer(500, new StartupTimerListener(this));
        // Fires once, 500 ms after start.
        starttimer.setRepeats(false);
        starttimer.start();
    }

    @Override
    public void stop() {
        if (starttimer != null) starttimer.stop();
        if (maintimer != null) maintimer.stop();
        // Account fields are saved only while the "Save settings" box is ticked, which it is by
        // default.
        if (jCheckBox1.isSelected() && common != null) SaveSettings();
    }

    @Override
    public void destroy() {
        // API_Stop runs only when both the settings and their core exist; exiting is set last.
        if (common != null && common.core != null) common.core.API_Stop(false);
        if (logframe != null) logframe.dispose();
        if (common != null) common.exiting = true;
    }

    /** Builds the window; runs last in ConfigLoader.initialize, so it sees every setting. */
    void jbInit() throws Exception {
        getContentPane().setLayout(xYLayout1);
        // 360 x 555 encloses the layout: the bottom row of buttons starts at y 525.
        xYLayout1.setWidth(360);
        xYLayout1.setHeight(555);
        add(label4, 10, 10, 90);
        add(field_server, 100, 10, 250);
        add(label2, 10, 35, 90);
        add(field_username, 100, 35, 250);
        add(label1, 10, 60, 90);
        add(field_password, 100, 60, 250);
        add(jLabel1, 10, 85, 90);
        add(field_authusername, 100, 85, 250);
        add(jLabel4, 10, 110, 90);
        add(field_displayname, 100, 110, 250);
        add(jCheckBox1, 10, 135, 150);
        add(button1, 250, 135, 100);
        add(label3, 10, 165, 90);
        add(field_callto, 100, 165, 250);
        // Twelve keys in three columns 50 px apart, rows 30 px apart from y 195. Key i sits at x
        // 10+(i%3)*50, y 195+(i/3)*30; e.g. "0" (index 10) is at x 60, y 285.
        JButton[] pad = {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6,
            jButton7, jButton8, jButton9, jButton10, jButton11, jButton12};
        for (int i = 0; i < pad.length; i++) {
            // The key is captured from the button text now, so a later TranslateGUI relabel does
            // not change what the button dials.
            final String key = pad[i].getText();
            pad[i].addActionListener(e -> {
                // With API_IsInCall() equal to 2, the key goes as DTMF on line -1 from a
                // CallButton thread; otherwise it is appended to the "Call to" field.
                if (common.core != null && common.core.API_IsInCall() == 2) callJob(() -> common.core.API_Dtmf(-1, key));
                else field_callto.setText(field_callto.getText() + key);
            });
            add(pad[i], 10 + (i % 3) * 50, 195 + (i / 3) * 30, 48);
        }
        // Thirteen buttons in two columns 95 px apart, rows 25 px apart from y 195; e.g.
        // jButton23, index 12, lands at x 165, y 345.
        JButton[] functions = {jButton17, jButton18, jButton19, jButton20, jButton21, jButton22,
            jButton24, jButton25, jButton13, jButton14, jButton15, jButton16, jButton23};
        for (int i = 0; i < functions.length; i++) {
            add(functions[i], 165 + (i % 2) * 95, 195 + (i / 2) * 25, 93);
        }
        add(button2, 165, 370, 93);
        add(jButton29, 260, 370, 93);
        // Added hidden; it has to be made visible elsewhere before it can be used.
        jButton29.setVisible(false);
        add(jButton30, 165, 370, 93); // where the SMS button is, shown only from smsLevel 2
        add(jButton31, 260, 345, 93);
        add(jLabel2, 10, 320, 70);
        add(jSlider1, 80, 320, 80);
        add(jLabel3, 10, 345, 70);
        add(jSlider2, 80, 345, 80);
        getContentPane().add(jButton26, new XYConstraints(20, 320, 24, 24));
        getContentPane().add(jSlider3, new XYConstraints(20, 345, 24, 60));
        getContentPane().add(jButton27, new XYConstraints(80, 320, 24, 24));
        getContentPane().add(jSlider4, new XYConstraints(80, 345, 24, 60));
        add(jButton28, 10, 405, 340);
        // label5 is the status line that SetStatusText writes.
        add(label5, 10, 410, 340);
        add(jLabel1xx, 10, 435, 220);
        add(label7, 235, 435, 115);
        getContentPane().add(jScrollPane1, new XYConstraints(10, 460, 340, 60));
        add(button3, 10, 525, 110);
        add(button4, 125, 525, 110);
        add(button5, 240, 525, 110);
        jButton16.addActionListener(this::showLogs);
        button1.addActionListener(this::connect);
        jButton17.addActionListener(e -> callJob(() -> common.core.API_Call(-1, GetFieldCallto())));
        jButton18.addActionListener(e -> callJob(() -> common.core.API_Hangup(-1)));
        jButton25.addActionListener(e -> callJob(() -> common.core.API_Accept(-1)));
        jButton15.addActionListener(e -> callJob(() -> common.core.API_Call(-1, common.core.lastDialled)));
        jButton19.addActionListener(e -> callJob(() -> common.core.API_HoldChange(-1)));
        // Mute and the jButton27 icon button both toggle the microphone (2); jButton26 toggles
        // playback (1).
        jButton22.addActionListener(e -> callJob(() -> toggleMute(2)));
        jButton24.addActionListener(e -> callJob(() -> common.core.API_Forward(-1, GetFieldCallto())));
        jButton26.addActionListener(e -> callJob(() -> toggleMute(1)));
        jButton27.addActionListener(e -> callJob(() -> toggleMute(2)));
        jButton23.addActionListener(this::chooseAudioDevice);
        jButton13.addActionListener(e -> showChat(GetFieldCallto()));
        jButton14.addActionListener(this::sendSms);
        button2.addActionListener(this::sendSms);
        jButton20.addActionListener(e -> callJob(() -> common.core.API_Transfer(-1, GetFieldCallto())));
        jButton21.addActionListener(e -> callJob(() -> common.core.API_Conf(GetFieldCallto())));
        jButton30.addActionListener(e -> callJob(() -> common.core.API_AddVideo(-1, 0, 0)));
        jButton31.addActionListener(e -> callJob(() -> common.core.API_StopVideo(-1, 0)));
        // Each slider writes its 0..100 value straight into the shared volume setting on every
        // change.
        for (JSlider speaker : new JSlider[] {jSlider1, jSlider3}) speaker.addChangeListener(e -> common.volumeOut = speaker.getValue());
        for (JSlider micro : new JSlider[] {jSlider2, jSlider4}) micro.addChangeListener(e -> common.volumeIn = micro.getValue());
        // Sends the text area contents to the core as parameters, and does nothing while there is
        // no core.
        button3.addActionListener(e -> { if (common.core != null) common.core.API_SetParameters(jTextArea1.getText()); });
        button4.addActionListener(e -> jTextArea1.setText(""));
        button5.addActionListener(e -> java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new java.awt.datatransfer.StringSelection(jTextArea1.getText()), null));
        jButton29.addActionListener(this::debug);
    }

    /** The Debug button (from log level 5): the stack's state and environment, to the log and the text area. */
    void debug(ActionEvent e) {
        SipCore core = common.core;
        if (core == null) return;
        String state = "version " + core.API_GetVersion() + ", " + core.API_GetGlobalStatus() + ", workdir " + core.API_GetWorkdir() + ", log path " + core.API_GetLogPath()
            + ", device " + core.API_GetDeviceID() + ", MAC " + core.API_GetMAC() + ", config hash " + core.API_GetConfigHash() + ", encrypted " + core.API_IsEncrypted();
        PutToDebugLog(1, "EVENT,debug: " + state);
        jTextArea1.append(state + "\n");
    }

    /** Mute and the speaker and microphone buttons: mute the playback (1) or the microphone (2), or unmute it. */
    void toggleMute(int com) {
        int muted = common.core.API_IsMuted(-1);
        // Unmutes when the current state is 4, or equals 2 for com 1 or 3 for com 2; any other
        // state mutes. E.g. com 1 with state 2 calls API_MuteEx(-1, false, 1), and with state 0 it
        // calls API_MuteEx(-1, true, 1).
        common.core.API_MuteEx(-1, !(muted == 4 || muted == (com == 1 ? 2 : 3)), com);
    }

    /** The Audio button: picks the playback and capture device among Java Sound's mixers. */
    void chooseAudioDevice(ActionEvent e) {
        // The leading CRLF puts an entry before the first device; e.g. "A\r\nB" gives {"", "A",
        // "B"}. Element 0 is forced to "", so the dialog offers an empty choice first.
        String[] devices = ("\r\n" + common.core.API_GetAudioDeviceList(0)).split("\r\n");
        devices[0] = "";
        Object chosen = javax.swing.JOptionPane.showInputDialog(this, common.translate("Audio device"), common.translate("Audio"),
            javax.swing.JOptionPane.PLAIN_MESSAGE, null, devices, common.core.API_GetAudioDevice(0));
        // A cancelled dialog returns null and leaves both devices unchanged.
        if (chosen == null) return;
        // The one chosen name is set for device kinds 0 and 1 alike.
        common.core.API_SetAudioDevice(0, chosen.toString());
        common.core.API_SetAudioDevice(1, chosen.toString());
    }

    /** The Chat button, and an incoming chat (when displaychat is on or the window is open): the chat window, to the peer. */
    ChatFrame showChat(String peer) {
        // The chat window is built and packed once; later calls only reselect the peer and show
        // it.
        if (chatframe == null) {
            chatframe = new ChatFrame(common, this);
            chatframe.setTitle(common.translate("Chat"));
            chatframe.pack();
        }
        // An empty peer leaves the current target selection unchanged.
        if (peer.length() > 0) chatframe.targetBox.setSelectedItem(peer);
        chatframe.setVisible(true);
        return chatframe;
    }

    /** The SMS buttons: asks for the text and sends it as SMS to the "Call to" number. */
    void sendSms(ActionEvent e) {
        String to = GetFieldCallto();
        // No dialog opens when "Call to" is empty; a cancelled dialog gives null, and then nothing
        // is sent.
        String text = to.length() > 0 ? javax.swing.JOptionPane.showInputDialog(this, common.translate("SMS to") + " " + to) : null;
        if (text != null && text.length() > 0) callJob(() -> common.core.API_SendSMS(-1, to, text));
    }

    /** Call, Hangup and Accept: the SIP core's call members, off the event thread. */
    void callJob(Runnable job) {
        // Each job gets its own new thread; with no core, the click does nothing.
        if (common.core != null) new Thread(job, "CallButton").start();
    }

    /** The Connect button: registers the account fields through the SIP core. */
    void connect(ActionEvent e) {
        SipCore core = common.core;
        if (core == null) return;
        // Credentials are set before registering, on one thread, so API_Register sees the new
        // values.
        new Thread(() -> {
            core.API_SetCredentials();
            core.API_Register();
        }, "Connect").start();
    }

    /**
     * The SIP core's notifications: the registration state and its failure reason, a call's state
     * and how it ended go to the status label.
     */
    void onNotification(SIPNotification n) {
        String text = null;
        if (n instanceof SIPNotification.Register) {
            SIPNotification.Register r = (SIPNotification.Register) n;
            // A reason is appended after a colon: text T with reason R shows "T: R", and an empty
            // reason shows just T.
            text = r.getReason().length() > 0 ? r.getText() + ": " + r.getReason() : r.getText();
        } else if (n instanceof SIPNotification.Status && ((SIPNotification.Status) n).getLine() > 0) {
            text = ((SIPNotification.Status) n).getStatusText();
        } else if (n instanceof SIPNotification.CDR) {
            text = "Finished: " + ((SIPNotification.CDR) n).getDiscReason();
        } else if (n instanceof SIPNotification.Chat && (chatframe != null || AppSettings.displayChat != 0)) {
            SIPNotification.Chat c = (SIPNotification.Chat) n;
            // A chat opens or refreshes the chat window on the event thread and leaves text null,
            // so the status line is not touched.
            javax.swing.SwingUtilities.invokeLater(() -> showChat(c.getPeer()).appendMessage(c.getPeer(), c.getMsg()));
        }
        final String status = text;
        // The label is updated on the event thread, whichever thread delivered the notification.
        if (status != null) javax.swing.SwingUtilities.invokeLater(() -> SetStatusText(status));
    }

    private void add(java.awt.Component c, int x, int y, int w) {
        // Places a component at x, y with width w and height -1 in the XYLayout.
        getContentPane().add(c, new XYConstraints(x, y, w, -1));
    }

    /** The Logs button: opens the log window. */
    void showLogs(ActionEvent e) {
        // The log window is created and sized 640 x 480 only once; later clicks just show it
        // again.
        if (logframe == null) {
            logframe = new LogFrame(common);
            logframe.setTitle(common.translate("Logs"));
            logframe.setSize(640, 480);
        }
        logframe.setVisible(true);
    }

    void PutToDebugLog(int level, String msg) {
        if (common != null) common.log(level, msg);
    }

    /** A startup parameter as int: a system property when standalone, else the applet's. */
    int getParameter(String name, int def) {
        try {
            // Any Throwable while reading the value gives def instead.
            String v = isStandalone ? System.getProperty(name) : getParameter(name);
            return v == null ? def : AppSettings.parseInt(v, def);
        } catch (Throwable e) {
            return def;
        }
    }

    /** Reads the query of the page URL (a=b&c=d) into the settings, as the command line is. */
    void parseDOCParams(String query) {
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            // Splits at the first '=' only; a pair without '=' or with an empty name (e.g. "flag"
            // or "=x") is skipped, while "a=" keeps an empty value.
            if (i < 1) continue;
            try {
                // Each side is URL-decoded after the split, so "k=a%3Db" gives the value "a=b" and
                // a '+' becomes a space.
                String name = URLDecoder.decode(pair.substring(0, i), "UTF-8").trim();
                String value = URLDecoder.decode(pair.substring(i + 1), "UTF-8").trim();
                // A name that already has a non-empty override is skipped, so an earlier value for
                // it wins over this one.
                if (common.getOverride(name).length() > 0) continue;
                common.putOverride(name, value);
                common.setValue(name, value, false, 778, false);
            } catch (Exception e) {
                common.logError(4, "parseDOCParams", e);
            }
        }
    }

    void LogEnvironment() {
        PutToDebugLog(3, "EVENT,java " + System.getProperty("java.version") + " on " + System.getProperty("os.name")
            + " " + System.getProperty("os.arch") + ", user dir " + common.userDirectory);
    }

    /** Fills the account fields from the saved user settings. */
    void LoadSettings() {
        // Each saved setting falls back to the field's current text when absent.
        SetFieldServer(common.getString("serveraddress", GetFieldServer()), false, 3);
        SetFieldUsername(common.getString("username", GetFieldUsername()));
        SetFieldPwd(common.getString("password", GetFieldPwd()));
        SetFieldAuthusername(common.getString("authusername", GetFieldAuthusername()));
        SetFieldDisplayname(common.getString("displayname", GetFieldDisplayname()));
    }

    /** Saves the account fields to the user's settings, for the next start. */
    void SaveSettings() {
        common.setString("serveraddress", GetFieldServer());
        common.setString("username", GetFieldUsername());
        common.setString("password", GetFieldPwd());
        common.setString("authusername", GetFieldAuthusername());
        common.setString("displayname", GetFieldDisplayname());
    }

    /** The browser's JavaScript bridge; there is none when standalone. */
    void InitJSObj() {
        PutToDebugLog(5, "EVENT,no javascript bridge" + (isStandalone ? " (standalone)" : ""));
    }

    /** Restores the saved speaker (true) or microphone volume. */
    void LoadVolumeSettings(boolean speaker) {
        JSlider s = speaker ? jSlider1 : jSlider2;
        // Uses the saved volume, or else the slider's current value (100 at construction).
        s.setValue(common.getInt(speaker ? "volumeout" : "volumein", s.getValue()));
    }

    void SetStatusText(String s) {
        label5.setText(s);
    }

    void SetFieldServer(String addr, boolean b, int from) {
        field_server.setText(addr);
        // Keeps serverdomainandport in step with the field; the other two arguments are not read
        // here.
        serverdomainandport = addr;
    }

    String GetFieldServer() {
        return field_server.getText().trim();
    }

    void SetFieldUsername(String s) {
        field_username.setText(s);
        usr_username = s;
    }

    String GetFieldUsername() {
        return field_username.getText().trim();
    }

    void SetFieldAuthusername(String s) {
        field_authusername.setText(s);
    }

    String GetFieldAuthusername() {
        return field_authusername.getText().trim();
    }

    void SetFieldDisplayname(String s) {
        field_displayname.setText(s);
    }

    String GetFieldDisplayname() {
        return field_displayname.getText().trim();
    }

    void SetFieldPwd(String s) {
        field_password.setText(s);
    }

    String GetFieldPwd() {
        // getPassword returns a char array, turned into a String for saving.
        return new String(field_password.getPassword());
    }

    void SetFieldCallto(String s, boolean b) {
        field_callto.setText(s);
    }

    String GetFieldCallto() {
        return field_callto.getText().trim();
    }

    void SetCodec(String s) {
        PutToDebugLog(5, "EVENT,codec list " + s);
    }

    void SetPrefCodec(String s) {
        PutToDebugLog(5, "EVENT,preferred codec " + s);
    }

    void SetVCodec(String s) {
        PutToDebugLog(5, "EVENT,video codec list " + s);
    }

    void SetPrefVCodec(String s) {
        PutToDebugLog(5, "EVENT,preferred video codec " + s);
    }

    /** The video configuration level: 0 without video support. */
    int ProcessCfgvideo(int level) {
        // A level of 0 or more is returned as given; a negative level becomes 3 when video is
        // supported, else 0.
        if (level >= 0) return level;
        return AppSettings.videoSupported() ? 3 : 0;
    }

    void API_SetBChange() {
        PutToDebugLog(5, "EVENT,b change");
    }

    void API_SetAChange() {
        PutToDebugLog(5, "EVENT,a change");
    }

    /** One tick of the periodic work: an asked-for settings save. */
    void QuariviaTick() {
        if (asynccfgsave > 0 && AppSettings.now() >= asynccfgsave) {
            // Cleared before saving, so one request causes a single save even if SaveSettings
            // throws; the exception then reaches MainTimerListener, which logs it.
            asynccfgsave = 0;
            SaveSettings();
        }
    }

    void TranslateGUI() {
        // Only the content pane's direct JButton and AWT Label children are relabelled; JLabel and
        // JCheckBox texts stay as they are.
        for (java.awt.Component c : getContentPane().getComponents()) {
            if (c instanceof JButton) ((JButton) c).setText(common.translate(((JButton) c).getText()));
            else if (c instanceof Label) ((Label) c).setText(common.translate(((Label) c).getText()));
        }
    }

    void AfterStart(boolean b) {
        PutToDebugLog(5, "EVENT,after start");
    }

    /** Without a display name the username is shown. */
    void checkdisplayname() {
        // An empty display name is filled with the username.
        if (GetFieldDisplayname().length() < 1) SetFieldDisplayname(GetFieldUsername());
    }
}
