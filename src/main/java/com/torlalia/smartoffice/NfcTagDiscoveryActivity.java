/*
 * Reacts to an NFC tag launch by trying to open a door from the tag's URI, then finishing at once.
 * When the JavaScript app is not marked active in shared preferences, it posts the stored token
 * with the URI's doorId and secret to the door endpoint. A 204 or 403/404 answer then extends the
 * token, while other codes start a Google re-login whose new credentials are stored before a
 * second door request. Token, expiry and MainActivity's active flag all live in one shared
 * preferences file, and a single Retrofit client is built lazily and reused.
 */
package com.torlalia.smartoffice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.ResultCallback;

import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NfcTagDiscoveryActivity extends AppCompatActivity {
    /**
     * Most recent toast, kept so showToast can cancel it before the next one; null until the first
     * message.
     */
    private Toast currentToast = null;
    /**
     * Built on first use by getRetrofitInstance and reused for every service created afterwards.
     */
    private Retrofit retrofitInstance = null;

    private String getAppSharedPreferences(String key, String defaultValue) {
        SharedPreferences sharedPref = getSharedPreferences(BuildConfig.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPref.getString(key, defaultValue);
    }

    /**
     * Written with apply(), so later reads in this process see the value at once even before it
     * reaches disk.
     */
    private void putAppSharedPreferences(String key, String value) {
        SharedPreferences sharedPref = getSharedPreferences(BuildConfig.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        sharedPref.edit().putString(key, value).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sharedPref = getSharedPreferences(BuildConfig.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // MainActivity sets this true in onStart and false in onStop; it reads false when never
        // written.
        boolean isJsActive = sharedPref.getBoolean("isJsActive", false);

        // Only when the JavaScript app is not in the foreground does the tag send a request;
        // otherwise the activity just closes.
        if (!isJsActive) {
            showToast(getString(R.string.OPENING_DOOR));
            requestDoorOpen(firstDoorOpenRequestHandler);
        }
        // Reached on both paths right after enqueueing, so responses are reported only through
        // toasts.
        finish();
    }


    /**
     * First attempt: 204 means opened and 403 or 404 means the door is refused, both followed by a
     * token extension; any other code, e.g. 401, falls back to relogin.
     */
    retrofit2.Callback<Void> firstDoorOpenRequestHandler = new retrofit2.Callback<Void>() {
        @Override
        public void onResponse(@NonNull Call<Void> call, Response<Void> response) {
            if (response.code() == 204) {
                showToast(getString(R.string.OPEN_SUCCESS));
                extendToken();
            } else if (response.code() == 403 || response.code() == 404) {
                showToast(getString(R.string.DOOR_UNAUTHORIZED));
                extendToken();
            } else {
                relogin();
            }
        }

        @Override
        public void onFailure(@NonNull Call<Void> call, Throwable t) {
            // Network or conversion failures only show the exception message; no retry or relogin
            // follows.
            showToast(t.getMessage());
        }
    };

    /**
     * Used for the retry after relogin; its unexpected-code branch shows a toast instead of
     * calling relogin, so a failing retry does not start another sign-in.
     */
    retrofit2.Callback<Void> secondDoorOpenRequestHandler = new retrofit2.Callback<Void>() {
        @Override
        public void onResponse(@NonNull Call<Void> call, Response<Void> response) {
            if (response.code() == 204) {
                showToast(getString(R.string.OPEN_SUCCESS));
            } else if (response.code() == 403 || response.code() == 404) {
                showToast(getString(R.string.DOOR_UNAUTHORIZED));
                extendToken();
            } else {
                showToast(getString(R.string.EXTEND_FAILED));
            }
        }

        @Override
        public void onFailure(@NonNull Call<Void> call, Throwable t) {
            showToast(t.getMessage());
        }
    };

    /**
     * Sends the stored token, or an empty string when none is stored; on 200 the returned token
     * and expiry replace the stored ones, otherwise only a toast appears.
     */
    void extendToken() {
        AuthService authService = getRetrofitInstance().create(AuthService.class);
        String token = getAppSharedPreferences("token", "");

        Call<LoginResponse> call = authService.extend(token);

        call.enqueue(new retrofit2.Callback<LoginResponse>() {
            @Override
            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                if (response.code() == 200) {
                    storeAuthCredentials(response.body());
                } else {
                    showToast(getString(R.string.EXTEND_FAILED));
                }
            }

            @Override
            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                showToast(t.getMessage());
            }
        });
    }

    /**
     * Signs in with Google, exchanges the ID token with the backend, stores the new credentials
     * and retries the door; rejected sign-ins and non-200 logins show a toast and open
     * MainActivity.
     */
    void relogin() {
        // Any provider other than google skips sign-in and opens the main app instead.
        if (BuildConfig.AUTH_PROVIDER != "google") {
            showToast(getString(R.string.EXTEND_FAILED));
            showRNApp();
            return;
        }
        GoogleSignin googleSignin = new GoogleSignin();
        googleSignin.signin(this, new ResultCallback<GoogleSignInResult>() {
            @Override
            public void onResult(@NonNull GoogleSignInResult googleSignInResult) {
                // A status code of 0 is handled as a successful sign-in.
                if (googleSignInResult.getStatus().getStatusCode() == 0) {
                    // Guards the chain from the result to its account's ID token; a
                    // NullPointerException shows the status message instead.
                    try {
                        String idToken = googleSignInResult.getSignInAccount().getIdToken();

                        AuthService authService = getRetrofitInstance().create(AuthService.class);

                        // The raw ID token goes both in the Authorization header and in the JSON
                        // body.
                        Call<LoginResponse> call = authService.login(idToken, new IdToken(idToken));

                        call.enqueue(new retrofit2.Callback<LoginResponse>() {
                            @Override
                            public void onResponse(@NonNull Call<LoginResponse> call, @NonNull Response<LoginResponse> response) {
                                if (response.code() == 200) {
                                    storeAuthCredentials(response.body());
                                    // Credentials are stored first because requestDoorOpen reads
                                    // the token and expiry back from shared preferences.
                                    requestDoorOpen(secondDoorOpenRequestHandler);
                                } else {
                                    showToast(getString(R.string.EXTEND_FAILED));
                                    showRNApp();
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<LoginResponse> call, @NonNull Throwable t) {
                                showToast(t.getMessage());
                            }
                        });
                    } catch (NullPointerException e) {
                        showToast(googleSignInResult.getStatus().getStatusMessage());
                    }
                } else {
                    showToast(getString(R.string.EXTEND_FAILED));
                    showRNApp();
                }
            }
        });
    }

    /**
     * Opens MainActivity so the user lands in the full app when background sign-in cannot proceed.
     */
    private void showRNApp() {
        Intent myIntent = new Intent(this, MainActivity.class);
        this.startActivity(myIntent);
    }

    /**
     * Expiry is stored as decimal text so isTokenExpired can parse it back with Long.parseLong.
     */
    void storeAuthCredentials(LoginResponse loginResponse) {
        putAppSharedPreferences("token", loginResponse.getToken());
        putAppSharedPreferences("expiresAt", Long.toString(loginResponse.getExpiresAt()));
    }

    /**
     * The stored value is compared as epoch milliseconds with now; a missing value defaults to 0
     * and so counts as expired. E.g. expiresAt 1000 with now 2000 gives true; equal values give
     * false.
     */
    boolean isTokenExpired() {
        String expiresAtString = getAppSharedPreferences("expiresAt", "0");
        long expiresAt = Long.parseLong(expiresAtString);
        return expiresAt < new Date().getTime() ? true : false;
    }

    /**
     * True only for an NDEF-discovered NFC intent while the stored token has not expired.
     */
    boolean isDoorOpenable() {
        Intent intent = getIntent();
        return (intent != null && NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) && !isTokenExpired());
    }

    /**
     * Reads doorId and secret from the intent's data URI query; e.g. doorId=7&secret=abc posts to
     * door 7 with body secret abc.
     */
    void requestDoorOpen(retrofit2.Callback<Void> handler) {
        if (isDoorOpenable()) {
            String token = getAppSharedPreferences("token", "");
            String nfcContent = getIntent().getDataString();
            try {
                Uri nfcUri = Uri.parse(nfcContent);
                // A missing doorId makes parseInt throw NumberFormatException; an opaque URI makes
                // getQueryParameter throw UnsupportedOperationException; both show the invalid-tag
                // toast.
                int doorId = Integer.parseInt(nfcUri.getQueryParameter("doorId"));

                DoorOpening doorOpening = new DoorOpening(nfcUri.getQueryParameter("secret"));
                DoorService doorService = getRetrofitInstance().create(DoorService.class);
                Call<Void> call = doorService.open(token, doorId, doorOpening);
                // The handler decides the follow-up: only the first-attempt handler can lead to
                // relogin.
                call.enqueue(handler);
            }
            catch (NumberFormatException | UnsupportedOperationException e)
            {
                showToast(getString(R.string.INVALID_NFC));
            }
        } else {
            // Otherwise a new sign-in is attempted, which ends with another door request.
            relogin();
        }
    }

    /**
     * Lazily builds one client against BuildConfig.BACKEND_URL with a Gson converter for JSON
     * bodies; later calls return the same instance.
     */
    Retrofit getRetrofitInstance() {
        if (retrofitInstance == null)
            retrofitInstance = new Retrofit.Builder()
                    .baseUrl(BuildConfig.BACKEND_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        return retrofitInstance;
    }

    /**
     * Cancels the previous toast so messages replace each other instead of queueing; the
     * application context is used, which outlives this activity that finishes in onCreate.
     */
    void showToast(String message) {
        if (currentToast != null)
            currentToast.cancel();

        currentToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        currentToast.show();
    }
}
