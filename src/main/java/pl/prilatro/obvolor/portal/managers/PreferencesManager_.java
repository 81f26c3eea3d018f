/*
 * Gives typed read and write access to the app-private SharedPreferences file named
 * "PreferencesManager". Each reader method returns a field bound to one key and to the value used
 * when that key is absent. edit() returns an editor over the same SharedPreferences instance, and
 * its methods map the same keys for writing. A value written through the editor under a key is
 * only seen by the reader that uses exactly the same key string, so the two sets of key literals
 * must stay identical.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.IntPrefEditorField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;
import org.androidannotations.api.sharedpreferences.StringSetPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringSetPrefField;

/**
 * The helper base class holds the SharedPreferences instance passed in by the constructor, and
 * every field below reads through that instance.
 */
public final class PreferencesManager_
    extends SharedPreferencesHelper
{


    /**
     * MODE_PRIVATE limits the file to this app. Every instance built from any Context opens the
     * same named file, so the instances share stored values.
     */
    public PreferencesManager_(Context context) {
        super(context.getSharedPreferences("PreferencesManager", Context.MODE_PRIVATE));
    }

    /**
     * A new editor is made on each call, but it wraps the same SharedPreferences as the readers,
     * so keys set through it land where the reader fields look.
     */
    public PreferencesManager_.PreferencesManagerEditor_ edit() {
        return new PreferencesManager_.PreferencesManagerEditor_(getSharedPreferences());
    }

    /**
     * Like the other string readers, this yields an empty string when nothing was stored, so a
     * caller cannot tell an unset key from an explicitly stored empty value.
     */
    public StringPrefField login() {
        return stringField("login", "");
    }

    public StringPrefField password() {
        return stringField("password", "");
    }

    public StringPrefField token() {
        return stringField("token", "");
    }

    /**
     * The default is a fresh empty HashSet built on every call, so callers that modify the
     * returned default do not affect later reads.
     */
    public StringSetPrefField role() {
        return stringSetField("role", new HashSet<String>(0));
    }

    /**
     * The default of 0 is returned when the key is absent, so a stored 0 and a missing value read
     * the same.
     */
    public IntPrefField userId() {
        return intField("userId", 0);
    }

    public StringPrefField apiUrl() {
        return stringField("apiUrl", "");
    }

    public StringPrefField apiCredentials() {
        return stringField("apiCredentials", "");
    }

    public StringPrefField phoneNumber() {
        return stringField("phoneNumber", "");
    }

    /**
     * This and the next three flags read false until something is written, so first-run checks see
     * false on a fresh install.
     */
    public BooleanPrefField wasTvOnlineHelpShown() {
        return booleanField("wasTvOnlineHelpShown", false);
    }

    public BooleanPrefField wasChannelsHelpShown() {
        return booleanField("wasChannelsHelpShown", false);
    }

    public BooleanPrefField allAgreementsAccepted() {
        return booleanField("allAgreementsAccepted", false);
    }

    public BooleanPrefField isDeviceCreated() {
        return booleanField("isDeviceCreated", false);
    }

    public StringSetPrefField notificationTopics() {
        return stringSetField("notificationTopics", new HashSet<String>(0));
    }

    /**
     * An unset id reads as 0, the same as a stored 0. defaultRecorderName below is kept under its
     * own key and is not updated together with this one.
     */
    public IntPrefField defaultRecorderId() {
        return intField("defaultRecorderId", 0);
    }

    public StringPrefField defaultRecorderName() {
        return stringField("defaultRecorderName", "");
    }

    /**
     * This string set also defaults to a fresh empty set per call.
     */
    public StringSetPrefField limitsAtLogin() {
        return stringSetField("limitsAtLogin", new HashSet<String>(0));
    }

    /**
     * Provides write access for the same keys. Each field method takes only the key, because
     * defaults apply to reading, not writing.
     */
    public final static class PreferencesManagerEditor_
        extends EditorHelper<PreferencesManager_.PreferencesManagerEditor_>
    {


        /**
         * Package-private, so code outside this package obtains an editor only through edit().
         */
        PreferencesManagerEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        /**
         * The generic parameter makes each setter return this editor, so several keys can be set
         * in one chained call on the same editor.
         */
        public StringPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> login() {
            return stringField("login");
        }

        public StringPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> password() {
            return stringField("password");
        }

        public StringPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> token() {
            return stringField("token");
        }

        /**
         * Writes the whole string set under "role", which the role() reader then returns in place
         * of its empty default.
         */
        public StringSetPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> role() {
            return stringSetField("role");
        }

        public IntPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> userId() {
            return intField("userId");
        }

        public StringPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> apiUrl() {
            return stringField("apiUrl");
        }

        public StringPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> apiCredentials() {
            return stringField("apiCredentials");
        }

        public StringPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> phoneNumber() {
            return stringField("phoneNumber");
        }

        public BooleanPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> wasTvOnlineHelpShown() {
            return booleanField("wasTvOnlineHelpShown");
        }

        public BooleanPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> wasChannelsHelpShown() {
            return booleanField("wasChannelsHelpShown");
        }

        public BooleanPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> allAgreementsAccepted() {
            return booleanField("allAgreementsAccepted");
        }

        public BooleanPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> isDeviceCreated() {
            return booleanField("isDeviceCreated");
        }

        public StringSetPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> notificationTopics() {
            return stringSetField("notificationTopics");
        }

        public IntPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> defaultRecorderId() {
            return intField("defaultRecorderId");
        }

        public StringPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> defaultRecorderName() {
            return stringField("defaultRecorderName");
        }

        public StringSetPrefEditorField<PreferencesManager_.PreferencesManagerEditor_> limitsAtLogin() {
            return stringSetField("limitsAtLogin");
        }

    }

}
