package com.ge.mb4watchface.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ge.mb4watchface.OnListFragmentInteractionListener;
import com.ge.mb4watchface.R;
import com.ge.mb4watchface.fragments.UploadFragment;
import com.ge.mb4watchface.fragments.UserWFFragment;
import com.ge.mb4watchface.model.WatchFace;

/**
 * Hosts the upload form and the users' watch faces.
 */
public class UploadActivity extends AppCompatActivity implements OnListFragmentInteractionListener {

    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progress = findViewById(R.id.progress);
        if (savedInstanceState == null)
            switchFragment(new UploadFragment(), "upload");
    }

    public void setVisib(boolean loaded) {
        progress.setVisibility(loaded ? View.GONE : View.VISIBLE);
    }

    public void switchFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag).commit();
    }

    @Override
    public void onListFragmentInteraction(WatchFace watchFace) {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("filename", watchFace.fileid);
        intent.putExtra("watchface", watchFace);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nav_upload) {
            switchFragment(new UploadFragment(), "upload");
        } else if (item.getItemId() == R.id.nav_userwf) {
            switchFragment(new UserWFFragment(), "userwf");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
