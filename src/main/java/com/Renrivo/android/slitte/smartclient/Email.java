package com.Renrivo.android.slitte.smartclient;

/**
 * Mail (address, subject, body) carried by an {@link EmailActionObject}
 */
public class Email {
    private String address;
    private String subject;
    private String body;

    /**
     * Any argument may be null; the values are stored as given.
     */
    public Email(String address, String subject, String body) {
        this.address = address;
        this.subject = subject;
        this.body = body;
    }
}
