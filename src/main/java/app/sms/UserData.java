package app.sms;

import java.io.Serializable;

/**
 * The text of an application level message.
 */
public class UserData implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String text;

    public UserData(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        // Returns null when the object was constructed with null.
        return text;
    }
}
