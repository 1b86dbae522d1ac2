// Stand-in for Firebase Auth's FirebaseUser (the stand-in auth never has one signed in).
package com.google.firebase.auth;

public abstract class FirebaseUser
{
    public abstract String getDisplayName();

    public abstract String getEmail();

    public abstract String getProviderId();
}
