package quarivia;

import com.borland.jbcl.layout.XYConstraints;
import com.borland.jbcl.layout.XYLayout;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;

public class ChatFrame extends JFrame
{

    public ChatFrame(AppSettings voiceengine, QuariVia quariVia)
    {
        frameLayout = new XYLayout();
        recipientLabel = new JLabel();
        messageHistory = new JEditorPane();
        inputField = new JEditorPane();
        sendButton = new JButton();
        targetBox = new JComboBox();
        settings = null;
        session = null;
        historyScroll = new JScrollPane();
        inputScroll = new JScrollPane();
        context = null;
        try
        {
            context = voiceengine;
            settings = quariVia;
            // A negative AppSettings.displayChat is reset to 1 before any setup; sendMessage does the same
            // before sending.
            if(AppSettings.displayChat < 0)
                AppSettings.displayChat = 1;
            // Components must exist and be laid out before context.translate sets their texts and
            // before the colour overrides below.
            initComponents();
            context.translate(recipientLabel);
            context.translate(sendButton);
            context.translate(this);
            // Apply the configured colour overrides, if any
            if(settings.color_background.length() > 0)
            {
                setBackground(context.parseColor(settings.color_background, getBackground()));
                getContentPane().setBackground(context.parseColor(settings.color_background, getBackground()));
            }
            if(settings.color_label_background.length() > 0)
                recipientLabel.setBackground(context.parseColor(settings.color_label_background, recipientLabel.getBackground()));
            if(settings.color_label_foreground.length() > 0)
                recipientLabel.setForeground(context.parseColor(settings.color_label_foreground, recipientLabel.getForeground()));
            if(settings.color_edit_background.length() > 0)
            {
                targetBox.setBackground(context.parseColor(settings.color_edit_background, targetBox.getBackground()));
                messageHistory.setBackground(context.parseColor(settings.color_edit_background, messageHistory.getBackground()));
                inputField.setBackground(context.parseColor(settings.color_edit_background, inputField.getBackground()));
            }
            if(settings.color_edit_foreground.length() > 0)
            {
                targetBox.setForeground(context.parseColor(settings.color_edit_foreground, targetBox.getForeground()));
                messageHistory.setForeground(context.parseColor(settings.color_edit_foreground, messageHistory.getForeground()));
                inputField.setForeground(context.parseColor(settings.color_edit_foreground, inputField.getForeground()));
            }
            if(settings.color_buton_background.length() > 0)
                sendButton.setBackground(context.parseColor(settings.color_buton_background, sendButton.getBackground()));
            if(settings.color_buton_foreground.length() > 0)
                sendButton.setForeground(context.parseColor(settings.color_buton_foreground, sendButton.getForeground()));
        }
        catch(Throwable throwable)
        {
            // Any failure, including a null settings, is reported here, leaving the frame possibly
            // half built.
            context.logError(1, "chatjbinit", throwable);
        }
    }

    private void initComponents()
        throws Throwable
    {
        getContentPane().setLayout(frameLayout);
        recipientLabel.setForeground(Color.darkGray);
        recipientLabel.setText("Send to: ");
        sendButton.setToolTipText("Send message");
        sendButton.setSelectedIcon(null);
        sendButton.setText("Send");
        sendButton.addActionListener(this::sendMessage);
        // The layout uses absolute pixel positions within a 371 by 228 area, so the frame is not
        // resizable.
        frameLayout.setWidth(371);
        frameLayout.setHeight(228);
        messageHistory.setBackground(new Color(249, 249, 255));
        messageHistory.setEditable(false);
        if(AppSettings.brandId != 9)
            inputField.setFont(new Font("Tahoma", 1, 11));
        inputField.setToolTipText("");
        setResizable(false);
        targetBox.setEditable(true);
        inputScroll.getViewport().add(inputField);
        historyScroll.getViewport().add(messageHistory);
        // A height of -1 lets the component use its preferred height.
        getContentPane().add(recipientLabel, new XYConstraints(5, 153, 71, -1));
        getContentPane().add(targetBox, new XYConstraints(76, 150, 169, -1));
        getContentPane().add(historyScroll, new XYConstraints(6, 7, 357, 139));
        getContentPane().add(sendButton, new XYConstraints(293, 174, 70, 46));
        getContentPane().add(inputScroll, new XYConstraints(2, 175, 291, 46));
    }

    /**
     * Sends the typed text to the target in the combo box and echoes it locally as "username:
     * text". Blank input is dropped silently; a blank target or no phone instance reports an error
     * and sends nothing.
     */
    public void sendMessage(ActionEvent actionevent)
    {
        try
        {
            String s;
            Object obj;
            if(inputField.getText().trim().length() < 1)
                return;
            s = "";
            if(targetBox.getSelectedItem() != null)
                s = (String)targetBox.getSelectedItem();
            s = s.trim();
            if(s.length() < 1)
            {
                context.log(1, "ERROR,No target found");
                return;
            }
            obj = null;
            // The session's own handler takes precedence; the main thread is only the fallback
            // when there is no session or it has no handler yet.
            if(session != null && session.callManager != null)
                obj = session.callManager;
            else
            if(settings != null && settings.mainthread != null)
                obj = settings.mainthread;
            if(obj == null)
            {
                context.log(1, "ERROR,No phone instance found");
                return;
            }
            if(AppSettings.displayChat < 0)
                AppSettings.displayChat = 1;
            ((CallManager) (obj)).handleCommand(1, session, -1, s, inputField.getText());
            messageHistory.setText(messageHistory.getText() + settings.GetFieldUsername() + ": " + inputField.getText() + "\r\n");
            inputField.setText("");
            inputField.requestFocus();
        }
        catch(Throwable throwable)
        {
            context.logError(1, "SendChat", throwable);
        }
    }

    /**
     * Appends "s: s1" to the history. Both the existing text and s1 get a trailing line break if
     * they lack one, so messages never run together on one line; an empty s1 still adds a "s: "
     * line.
     */
    public void appendMessage(String s, String s1)
    {
        try
        {
            String s2;
            s2 = messageHistory.getText();
            if(s2.length() > 0 && s2.charAt(s2.length() - 1) != '\n')
                s2 = s2 + "\r\n";
            if(s1.length() > 0 && s1.charAt(s1.length() - 1) != '\n')
                s1 = s1 + "\r\n";
            messageHistory.setText(s2 + s + ": " + s1);
        }
        catch(Throwable throwable)
        {
            context.logError(1, "SetIncomingMessageText", throwable);
        }
    }

    XYLayout frameLayout;
    JLabel recipientLabel;
    JEditorPane messageHistory;
    JEditorPane inputField;
    JButton sendButton;
    JComboBox targetBox;
    public QuariVia settings;
    public CallSession session;
    JScrollPane historyScroll;
    JScrollPane inputScroll;
    AppSettings context;
}
