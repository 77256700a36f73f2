// Stand-in for Google Sign-In's client: the intent for the outside account picker, and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    GoogleSignInClient() {
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    /** This stand-in keeps no signed-in account, so signing out is done at once. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
