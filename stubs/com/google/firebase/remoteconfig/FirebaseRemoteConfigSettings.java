// Stand-in for Firebase Remote Config's settings (the stand-in has none to set).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings
{
    private FirebaseRemoteConfigSettings()
    {
    }

    public static class Builder
    {
        public FirebaseRemoteConfigSettings build()
        {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
