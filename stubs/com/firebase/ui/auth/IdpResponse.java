// Stand-in for FirebaseUI Auth's IdpResponse: no sign-in flow runs, so a result intent holds no response.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse
{
    private IdpResponse()
    {
    }

    public static IdpResponse fromResultIntent(Intent resultIntent)
    {
        return null;
    }
}
