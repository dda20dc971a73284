/*
 * Launcher screen that keeps the catalogue, recent, search, favourite and download lists in one
 * container and swaps fragments from the options menu. It also opens the upload screen and stores
 * which companion app the install screens should target.
 */
package com.ge.mb4watchface.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.ge.mb4watchface.R;
import com.ge.mb4watchface.fragments.HomeFragment;
import com.ge.mb4watchface.fragments.MyFragment;
import com.ge.mb4watchface.fragments.SearchFragment;

import java.util.Arrays;

/**
 * The launcher: the catalogue grid and the other lists in one container, switched from the menu.
 */
public class MainActivity extends ListHostActivity {

    /**
     * A position in this array is both what the dialog checks and what its click writes, so the
     * order and spelling must match the stored "appinstall" values.
     */
    private static final String[] APPS = {"Mifit", "Amazfit"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag doubles as the HomeFragment mode. Passing the saved state lets a recreated
        // activity keep its restored fragment instead of resetting to the catalogue.
        setContent(savedInstanceState, HomeFragment.newInstance("clear"), "clear");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            switchFragment(HomeFragment.newInstance("clear"), "clear");
        } else if (id == R.id.nav_recent) {
            switchFragment(HomeFragment.newInstance("recent"), "recent");
        } else if (id == R.id.nav_search) {
            switchFragment(new SearchFragment(), "search");
        } else if (id == R.id.nav_fav) {
            switchFragment(MyFragment.newInstance("favourite"), "favourite");
        } else if (id == R.id.nav_down) {
            switchFragment(MyFragment.newInstance("download"), "download");
        } else if (id == R.id.nav_upload) {
            startActivity(new Intent(this, UploadActivity.class));
        } else if (id == R.id.nav_app) {
            chooseApp();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // The companion app whose watch_skin_local folder InstallActivity and FavAdapter use.
    private void chooseApp() {
        final SharedPreferences sharedPreferences = getSharedPreferences("amazfit", Context.MODE_PRIVATE);
        // A stored value that is not in APPS gives -1, which opens the dialog with nothing
        // checked.
        int checked = Arrays.asList(APPS).indexOf(sharedPreferences.getString("appinstall", "Mifit"));
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_app)
                .setSingleChoiceItems(APPS, checked, (dialog, which) -> {
                    // The choice is saved the moment an item is tapped and the dialog closes, with
                    // no confirm step.
                    sharedPreferences.edit().putString("appinstall", APPS[which]).apply();
                    dialog.dismiss();
                })
                .show();
    }
}
