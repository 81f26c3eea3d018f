/*
 * Sign-in payload covering login or email with a password, device details (agent, uid, OS, OS
 * version, maker), an OAuth2 code with its redirect URI, and a remember-me flag. Instances come
 * from the Lombok builder on the package-private constructor, and any field not set on it stays
 * null. Only login, email, password and rememberMe have getters.
 */
package pl.prilatro.obvolor.portal.models;

import lombok.Builder;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;

public class LoginRequest {
    String login;
    String email;
    String password;
    String agent;
    String uid;
    String os;
    String osVersion;
    String maker;
    String code; //oauth2 code
    String redirectUri;

    /**
     * A boxed Boolean, so it stays null rather than false when the builder never sets it.
     */
    Boolean rememberMe;

    @Builder
    LoginRequest(
            final String login,
            final String email,
            final String password,
            final String agent,
            final String uid,
            final String os,
            final String osVersion,
            final String maker,
            final String code,
            final String redirectUri,
            final Boolean rememberMe
    ) {
        this.login = login;
        this.email = email;
        this.password = password;
        this.agent = agent;
        this.uid = uid;
        this.os = os;
        this.osVersion = osVersion;
        this.maker = maker;
        this.code = code;
        this.redirectUri = redirectUri;
        this.rememberMe = rememberMe;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public Boolean getRememberMe() {
        return rememberMe;
    }

    @Override
    public String toString() {
        // Renders the object as JSON through ToStringHelper rather than a field-by-field string.
        return ToStringHelper.toJson(this);
    }
}
