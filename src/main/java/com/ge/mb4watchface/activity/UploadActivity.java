/*
 * Second list host, reached from the main menu. It opens on the upload form, and its own menu
 * swaps between that form and the list of users' faces; taps in either list go to DetailActivity
 * through the parent class.
 */
package com.ge.mb4watchface.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ge.mb4watchface.R;
import com.ge.mb4watchface.fragments.UploadFragment;
import com.ge.mb4watchface.fragments.UserWFFragment;

/**
 * Hosts the upload form and the users' watch faces.
 */
public class UploadActivity extends ListHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(savedInstanceState, new UploadFragment(), "upload");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_upload) {
            // A new form is built each time, so fields typed earlier are not kept.
            switchFragment(new UploadFragment(), "upload");
        } else if (item.getItemId() == R.id.nav_userwf) {
            switchFragment(new UserWFFragment(), "userwf");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
