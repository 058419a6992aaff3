/*
 * Holds a site ID and an Email built from the address, subject and body passed to the constructor;
 * both are set once and only read afterwards.
 */
package com.Renrivo.android.slitte.smartclient;

/**
 * Action object used to send mail
 */
public class EmailActionObject {
    private String siteId;
    private Email mail;

    public EmailActionObject(String siteId, String mailAddress, String mailSubject, String mailBody) {
        this.siteId = siteId;
        this.mail = new Email(mailAddress, mailSubject, mailBody);
    }

    public String getSiteId() {
        return this.siteId;
    }

    public Email getMail() {
        return this.mail;
    }
}
