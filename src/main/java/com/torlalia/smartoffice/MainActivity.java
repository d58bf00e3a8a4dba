package com.torlalia.smartoffice;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is
     * used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "SmartOffice";
    }

    @Override
    protected void onStart() {
        super.onStart();
        setJsActive(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setJsActive(false);
    }

    /**
     * Records whether the React Native screen is started, so NFC tag handling skips opening the
     * door while that screen is visible.
     */
    private void setJsActive(boolean isActive) {
        SharedPreferences sharedPref = getSharedPreferences(BuildConfig.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("isJsActive", isActive).apply();
    }

}
