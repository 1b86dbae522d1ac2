// Stand-in for Firebase Remote Config: serves the in-app defaults XML; fetch and activate complete with no server.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig
{
    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig()
    {
    }

    public static synchronized FirebaseRemoteConfig getInstance()
    {
        if (instance == null)
            instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings)
    {
        // The settings are dropped and the task succeeds at once; the real client applies them to
        // later fetches.
        return Tasks.forResult(null);
    }

    /**
     * Reads {@code <defaultsMap><entry><key/><value/></entry>...</defaultsMap>} from the app's
     * XML resource.
     */
    public Task<Void> setDefaultsAsync(int resourceId)
    {
        Map<String, String> parsed = new HashMap<>();
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null)
                            parsed.put(key, value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag))
                        key = parser.getText().trim();
                    else if ("value".equals(tag))
                        value = parser.getText();
                }
            }
        } catch (Exception e) {
            Log.w("FirebaseRemoteConfig", "defaults not read: " + e);
            return Tasks.forException(e);
        }
        synchronized (defaults) {
            defaults.clear();
            defaults.putAll(parsed);
        }
        return Tasks.forResult(null);
    }

    /**
     * There is no server: the fetch succeeds and brings no new values.
     */
    public Task<Void> fetch(long minimumFetchIntervalInSeconds)
    {
        // The minimum fetch interval is ignored, as no fetch is throttled here.
        return Tasks.forResult(null);
    }

    public Task<Boolean> activate()
    {
        return Tasks.forResult(false);
    }

    public String getString(String key)
    {
        synchronized (defaults) {
            String value = defaults.get(key);
            return value != null ? value : "";
        }
    }

    public long getLong(String key)
    {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public boolean getBoolean(String key)
    {
        return TRUE_REGEX.matcher(getString(key).trim()).matches();
    }
}
