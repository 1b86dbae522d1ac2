// Stand-in for Firebase Auth: no user is signed in.
package com.google.firebase.auth;

public class FirebaseAuth
{
    private static FirebaseAuth instance;

    private FirebaseAuth()
    {
    }

    public static synchronized FirebaseAuth getInstance()
    {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser()
    {
        return null;
    }
}
