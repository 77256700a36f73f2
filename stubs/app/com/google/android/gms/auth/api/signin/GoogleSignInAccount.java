// Stand-in for Google Sign-In's account (the real class has no usable public constructor).
package com.google.android.gms.auth.api.signin;

/**
 * Unlike the real account, this holds only these four values: no display name, photo, tokens or
 * granted scopes.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String givenName;
    private final String familyName;

    GoogleSignInAccount(String id, String email, String givenName, String familyName) {
        this.id = id;
        this.email = email;
        this.givenName = givenName;
        this.familyName = familyName;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getFamilyName() {
        return familyName;
    }
}
