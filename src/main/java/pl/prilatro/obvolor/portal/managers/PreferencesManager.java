/*
 * Declares the keys of one shared-preferences file, shared across the app instead of one per
 * activity. The keys hold credentials and session data, API settings, recorder defaults,
 * notification topics and help-shown flags. Each method reads one stored value, and the five
 * boolean keys read false until they are set.
 */
package pl.prilatro.obvolor.portal.managers;

import java.util.Set;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface PreferencesManager {

        public String token();
        public String login();
        public String password();

        public String phoneNumber();
        public int defaultRecorderId();
        public String defaultRecorderName();
        
        public String apiCredentials();
        public String apiUrl();
        public Set<String> role();
        public int userId();
	public Set<String> limitsAtLogin();
        public Set<String> notificationTopics();

        @DefaultBoolean(false)
	public boolean allAgreementsAccepted();
        @DefaultBoolean(false)
	public boolean isDeviceCreated();
        
        @DefaultBoolean(false)
	public boolean wasChannelsHelpShown();
        @DefaultBoolean(false)
	public boolean wasTvOnlineHelpShown();
        
}
