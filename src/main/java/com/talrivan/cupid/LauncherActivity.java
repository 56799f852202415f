package com.talrivan.cupid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry of the app and of notification taps: opens MainActivity with the intent's extras.
 */
public class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
