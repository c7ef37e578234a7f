/*
 * Gives the app's screens one toolbar setup and one menu handler. Subclasses call setupToolbar
 * once their action bar exists. The Up arrow then finishes the screen, "desconectar" opens
 * MenuActivity and finishes this one, and other items go to AppCompatActivity.
 */
package com.alralia.base;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.alralia.activity.MenuActivity;
import com.psapp_bodyfactory.R;

/** Base of the app's screens: sets up the action bar with its Up button, which closes the screen. */
public class BaseActivity extends AppCompatActivity {

    protected void setupToolbar() {
        ActionBar actionBar = getSupportActionBar();
        // Screens without a support action bar skip the setup instead of failing.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.desconectar:
                startActivity(new Intent(this, MenuActivity.class));
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
