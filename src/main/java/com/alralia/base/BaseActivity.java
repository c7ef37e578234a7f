package com.alralia.base;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/** Base of the app's screens: sets up the action bar with its Up button. */
public class BaseActivity extends AppCompatActivity {

    protected void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }
}
