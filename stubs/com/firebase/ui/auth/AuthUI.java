// Stand-in for FirebaseUI Auth's AuthUI: provider configs can be built; no sign-in flow exists.
package com.firebase.ui.auth;

public class AuthUI
{
    public static class IdpConfig
    {
        private IdpConfig()
        {
        }

        public static class FacebookBuilder
        {
            public IdpConfig build()
            {
                return new IdpConfig();
            }
        }
    }
}
