/*
 * Message payload with sender email, login, device uid, title and content; the constructor is
 * package-private, so the Lombok builder is the way to create it from outside.
 */
package pl.prilatro.obvolor.portal.models;

import lombok.Builder;

public class ContactForm {
    private String senderEmail;
    private String senderLogin;
    private String deviceUid;
    private String title;
    private String content;

    @Builder
    ContactForm(
            final String senderEmail,
            final String senderLogin,
            final String deviceUid,
            final String title,
            final String content
    ) {
        this.senderEmail = senderEmail;
        this.senderLogin = senderLogin;
        this.deviceUid = deviceUid;
        this.title = title;
        this.content = content;
    }
}
