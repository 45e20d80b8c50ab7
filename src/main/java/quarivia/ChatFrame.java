/*
 * A fixed-size chat window that sends typed text to a call handler and shows a running message
 * history. The constructor builds and lays out the components through initComponents, translates
 * their texts, then applies any colour overrides held as strings on the QuariVia instance.
 * Clicking Send runs sendMessage, which checks the input and target, picks a CallManager (the
 * session's first, otherwise phone.mainthread), passes the text on and echoes it into the history.
 * appendMessage adds other lines to the same history, so both writers share messageHistory's text
 * as the only record of the conversation.
 */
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

    public ChatFrame(AppSettings appSettings, QuariVia quariVia)
    {
        // Every component is created before the try block, so the fields are never null even if
        // later setup throws.
        frameLayout = new XYLayout();
        recipientLabel = new JLabel();
        messageHistory = new JEditorPane();
        inputField = new JEditorPane();
        sendButton = new JButton();
        targetBox = new JComboBox();
        phone = null;
        session = null;
        historyScroll = new JScrollPane();
        inputScroll = new JScrollPane();
        settings = null;
        try
        {
            settings = appSettings;
            phone = quariVia;
            // A negative AppSettings.displayChat is reset to 1 before any setup; sendMessage does the same
            // before sending.
            if(AppSettings.displayChat < 0)
                AppSettings.displayChat = 1;
            // Components must exist and be laid out before settings.translate sets their texts and
            // before the colour overrides below.
            initComponents();
            settings.translate(recipientLabel);
            settings.translate(sendButton);
            settings.translate(this);
            // Apply the configured colour overrides, if any
            if(phone.color_background.length() > 0)
            {
                setBackground(settings.parseColor(phone.color_background, getBackground()));
                // The content pane covers the frame's visible area, so it gets the same colour as
                // the frame itself.
                getContentPane().setBackground(settings.parseColor(phone.color_background, getBackground()));
            }
            if(phone.color_label_background.length() > 0)
                recipientLabel.setBackground(settings.parseColor(phone.color_label_background, recipientLabel.getBackground()));
            if(phone.color_label_foreground.length() > 0)
                recipientLabel.setForeground(settings.parseColor(phone.color_label_foreground, recipientLabel.getForeground()));
            if(phone.color_edit_background.length() > 0)
            {
                targetBox.setBackground(settings.parseColor(phone.color_edit_background, targetBox.getBackground()));
                // This overrides the light blue history background set in initComponents, so one
                // setting colours the target box, history and input alike.
                messageHistory.setBackground(settings.parseColor(phone.color_edit_background, messageHistory.getBackground()));
                inputField.setBackground(settings.parseColor(phone.color_edit_background, inputField.getBackground()));
            }
            if(phone.color_edit_foreground.length() > 0)
            {
                targetBox.setForeground(settings.parseColor(phone.color_edit_foreground, targetBox.getForeground()));
                messageHistory.setForeground(settings.parseColor(phone.color_edit_foreground, messageHistory.getForeground()));
                inputField.setForeground(settings.parseColor(phone.color_edit_foreground, inputField.getForeground()));
            }
            if(phone.color_buton_background.length() > 0)
                sendButton.setBackground(settings.parseColor(phone.color_buton_background, sendButton.getBackground()));
            if(phone.color_buton_foreground.length() > 0)
                sendButton.setForeground(settings.parseColor(phone.color_buton_foreground, sendButton.getForeground()));
        }
        catch(Throwable throwable)
        {
            // Any failure, including a null phone, is reported here, leaving the frame possibly
            // half built.
            settings.logError(1, "chatjbinit", throwable);
        }
    }

    private void initComponents()
        throws Throwable
    {
        // XYLayout places each component at fixed coordinates, which stay valid only because the
        // frame is made non-resizable below.
        getContentPane().setLayout(frameLayout);
        recipientLabel.setForeground(Color.darkGray);
        recipientLabel.setText("Send to: ");
        sendButton.setToolTipText("Send message");
        sendButton.setSelectedIcon(null);
        sendButton.setText("Send");
        // Clicking the button calls sendMessage with the button's event.
        sendButton.addActionListener(this::sendMessage);
        frameLayout.setWidth(371);
        frameLayout.setHeight(228);
        messageHistory.setBackground(new Color(249, 249, 255));
        messageHistory.setEditable(false);
        // Brand 9 keeps the default font; every other brand gets bold 11-point Tahoma (style 1 is
        // Font.BOLD) in the input field.
        if(AppSettings.brandId != 9)
            inputField.setFont(new Font("Tahoma", 1, 11));
        inputField.setToolTipText("");
        setResizable(false);
        // An editable combo lets the user type a target that is not in its list.
        targetBox.setEditable(true);
        inputScroll.getViewport().add(inputField);
        historyScroll.getViewport().add(messageHistory);
        // History fills the top, the label and target box sit in a middle row, and the input field
        // (x 2 to 293) sits beside the Send button (x 293 to 363) along the bottom.
        getContentPane().add(recipientLabel, new XYConstraints(5, 153, 71, -1));
        getContentPane().add(targetBox, new XYConstraints(76, 150, 169, -1));
        getContentPane().add(historyScroll, new XYConstraints(6, 7, 357, 139));
        getContentPane().add(sendButton, new XYConstraints(293, 174, 70, 46));
        getContentPane().add(inputScroll, new XYConstraints(2, 175, 291, 46));
    }

    /**
     * The checks run in order and each stops the send: blank input returns silently, a blank
     * target logs an error, and a missing handler logs an error. Only the target is trimmed before
     * sending; the message goes out exactly as typed.
     */
    public void sendMessage(ActionEvent actionevent)
    {
        try
        {
            String target;
            CallManager handler;
            if(inputField.getText().trim().length() < 1)
                return;
            target = "";
            if(targetBox.getSelectedItem() != null)
                target = (String)targetBox.getSelectedItem();
            target = target.trim();
            if(target.length() < 1)
            {
                settings.log(1, "ERROR,No target found");
                return;
            }
            handler = null;
            // The session's own manager is preferred, and phone.mainthread is used only when there
            // is no session or it has no manager.
            if(session != null && session.callManager != null)
                handler = session.callManager;
            else
            if(phone != null && phone.mainthread != null)
                handler = phone.mainthread;
            if(handler == null)
            {
                settings.log(1, "ERROR,No phone instance found");
                return;
            }
            if(AppSettings.displayChat < 0)
                AppSettings.displayChat = 1;
            // session is passed as is, so on the phone.mainthread path it is null.
            handler.handleCommand(1, session, -1, target, inputField.getText());
            // The echo happens only after handleCommand returns; if it throws, the catch runs and
            // the typed text stays in the field.
            messageHistory.setText(messageHistory.getText() + phone.GetFieldUsername() + ": " + inputField.getText() + "\r\n");
            inputField.setText("");
            inputField.requestFocus();
        }
        catch(Throwable throwable)
        {
            settings.logError(1, "SendChat", throwable);
        }
    }

    /**
     * Appends "sender: message" to the history. Both the existing text and message get a trailing line break if
     * they lack one, so messages never run together on one line; an empty message still adds a "sender: "
     * line.
     */
    public void appendMessage(String sender, String message)
    {
        try
        {
            String history;
            history = messageHistory.getText();
            // Only '\n' is checked, so a history ending in "\r\n" gains no extra break; e.g. "bob:
            // hi" plus sender "amy" and message "yo" gives "bob: hi\r\namy: yo\r\n".
            if(history.length() > 0 && history.charAt(history.length() - 1) != '\n')
                history = history + "\r\n";
            if(message.length() > 0 && message.charAt(message.length() - 1) != '\n')
                message = message + "\r\n";
            messageHistory.setText(history + sender + ": " + message);
        }
        catch(Throwable throwable)
        {
            settings.logError(1, "SetIncomingMessageText", throwable);
        }
    }

    XYLayout frameLayout;
    JLabel recipientLabel;
    JEditorPane messageHistory;
    JEditorPane inputField;
    JButton sendButton;
    JComboBox targetBox;
    /**
     * Supplies the colour override strings, the fallback handler and the user name shown on echoed
     * messages.
     */
    public QuariVia phone;
    /**
     * Nothing in this class sets it beyond null; when it holds a call manager, sendMessage uses
     * that manager ahead of phone.mainthread.
     */
    public CallSession session;
    JScrollPane historyScroll;
    JScrollPane inputScroll;
    /**
     * Used for translating texts, parsing colours and logging every caught failure.
     */
    AppSettings settings;
}
