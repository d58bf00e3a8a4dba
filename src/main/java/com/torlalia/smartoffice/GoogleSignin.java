/*
 * Assembles a Play Services sign-in request in three steps. It builds options asking for an ID
 * token issued for BuildConfig.WEB_CLIENT_ID, then a client carrying those options, then a silent
 * sign-in whose result goes straight to the caller's callback. A new client is built and connected
 * on every call, and nothing is kept between calls.
 */
package com.torlalia.smartoffice;

import android.content.Context;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

/**
 * Signs in silently with the Google account already on the device, asking for an ID token for the
 * backend's web client, and hands the result to the callback.
 */
public class GoogleSignin {
    void signin(Context context, ResultCallback<GoogleSignInResult> callback) {
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(BuildConfig.WEB_CLIENT_ID)
                .build();
        GoogleApiClient client = new GoogleApiClient.Builder(context)
                .addApi(Auth.GOOGLE_SIGN_IN_API, options)
                .build();
        client.connect();
        Auth.GoogleSignInApi.silentSignIn(client).setResultCallback(callback);
    }
}
