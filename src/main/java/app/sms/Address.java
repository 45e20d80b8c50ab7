package app.sms;

import java.io.Serializable;

/**
 * A phone number of an application level message.
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String number;

    public Address() {
        // The no-argument form stores an empty number, never null.
        this("");
    }

    public Address(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
