// Stand-in for React Native's host activity: React Native's runtime and the JavaScript app don't run
// here (see README), so it shows the name of the main component as its content.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public abstract class ReactActivity extends Activity {
    protected abstract String getMainComponentName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView content = new TextView(this);
        content.setText(getMainComponentName());
        setContentView(content);
    }
}
