/*
 * Carries the result of a login: a token, the subscriber's id, names, creation date,
 * parental-control flag, roles and a SubscriberStatus. Instances are made through
 * LoginResponseBuilder, whose setters fill fields and return the builder so calls chain, and
 * build() passes every collected value to the package-private constructor in one step. Getters
 * return the fields directly, while getLimits and getRoleNames derive lists and fall back to a
 * fresh empty list instead of null.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import pl.prilatro.obvolor.portal.utils.ToStringHelper;

class LoginResponse {

    private String token;
    private int id;
    private String firstName;
    private String lastName;
    private Date createdAt;
    private boolean parentalControlEnabled;
    private List<Role> roles;
    private SubscriberStatus status;

    /**
     * Package-private, so code outside this package goes through builder(); the roles list, Date
     * and status are stored by reference exactly as passed.
     */
    LoginResponse(final String token, final int id, final String firstName, final String lastName, final Date createdAt, final boolean parentalControlEnabled, final List<Role> roles, final SubscriberStatus status) {
        this.token = token;
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.createdAt = createdAt;
        this.parentalControlEnabled = parentalControlEnabled;
        this.roles = roles;
        this.status = status;
    }

    public static LoginResponseBuilder builder() {
        return new LoginResponseBuilder();
    }

    public String getToken() {
        return this.token;
    }

    public int getId() {
        return this.id;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public boolean isParentalControlEnabled() {
        return this.parentalControlEnabled;
    }

    /**
     * Reads limits out of the status; when status or its limits are null a new empty list is
     * returned, so callers can iterate without null checks, though adding to that fallback list
     * changes nothing here.
     */
    public List<Limit> getLimits() {
        return status != null && status.limits != null ? status.limits : Lists.newArrayList();
    }

    public List<Role> getRoles() {
        return this.roles;
    }

    /**
     * Maps each role to its name in order, e.g. roles named admin and user give [admin, user]; a
     * null roles list gives a new empty list. Iterables.transform is lazy, so the names are copied
     * into a new ArrayList at once.
     */
    public List<String> getRoleNames() {
        if (roles == null) return Lists.newArrayList();
        return Lists.newArrayList(Iterables.transform(roles, new Function<Role, String>() {
            @Override
            public String apply(final Role role) {
                return role.name;
            }
        }));
    }

    @Override
    public String toString() {

        return ToStringHelper.toJson(this);
    }

    public SubscriberStatus getStatus() {
        return this.status;
    }

    public class Role {
        String name;
    }

    /**
     * Fields start at Java defaults (null, 0, false) and any setter left uncalled keeps that
     * default in the built response; one builder can build several responses that share the same
     * list and status references.
     */
    public static class LoginResponseBuilder {
        private String token;
        private int id;
        private String firstName;
        private String lastName;
        private Date createdAt;
        private boolean parentalControlEnabled;
        private List<Role> roles;
        private SubscriberStatus status;

        LoginResponseBuilder() {
        }

        public LoginResponse build() {
            return new LoginResponse(token, id, firstName, lastName, createdAt, parentalControlEnabled, roles, status);
        }

        public LoginResponse.LoginResponseBuilder createdAt(final Date createdAt) {
            this.createdAt = createdAt;
            return this;
        }

        public LoginResponse.LoginResponseBuilder firstName(final String firstName) {
            this.firstName = firstName;
            return this;
        }

        public LoginResponse.LoginResponseBuilder id(final int id) {
            this.id = id;
            return this;
        }

        public LoginResponse.LoginResponseBuilder lastName(final String lastName) {
            this.lastName = lastName;
            return this;
        }

        public LoginResponse.LoginResponseBuilder parentalControlEnabled(final boolean parentalControlEnabled) {
            this.parentalControlEnabled = parentalControlEnabled;
            return this;
        }

        public LoginResponse.LoginResponseBuilder roles(final List<Role> roles) {
            this.roles = roles;
            return this;
        }

        public LoginResponse.LoginResponseBuilder status(final SubscriberStatus status) {
            this.status = status;
            return this;
        }

        public String toString() {
            // Prints the raw builder fields, e.g. a fresh builder shows token=null and id=0, which
            // lets partially filled state be inspected before build().
            return "LoginResponse.LoginResponseBuilder(token=" + this.token + ", id=" + this.id + ", firstName=" + this.firstName + ", lastName=" + this.lastName + ", createdAt=" + this.createdAt + ", parentalControlEnabled=" + this.parentalControlEnabled + ", roles=" + this.roles + ", status=" + this.status + ")";
        }

        public LoginResponse.LoginResponseBuilder token(final String token) {
            this.token = token;
            return this;
        }
    }
}
