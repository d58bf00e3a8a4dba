// Stand-in for Play Services sign-in (see README).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        // Ignores client; Play Services signs in the device's account instead.
        String idToken = System.getProperty("google.idToken");
        if (idToken == null) {
            return new OptionalPendingResult<>(new GoogleSignInResult(null, new Status(4, "SIGN_IN_REQUIRED: no Google account on this device")));
        }
        return new OptionalPendingResult<>(new GoogleSignInResult(new GoogleSignInAccount(idToken), new Status(0, null)));
    }
}
