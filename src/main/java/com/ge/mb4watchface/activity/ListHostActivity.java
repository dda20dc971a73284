package com.ge.mb4watchface.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ge.mb4watchface.OnListFragmentInteractionListener;
import com.ge.mb4watchface.R;
import com.ge.mb4watchface.model.WatchFace;

/**
 * A screen of MainActivity's and UploadActivity's kind: a fragment container and a loading indicator;
 * a face tapped in its lists opens DetailActivity.
 */
public abstract class ListHostActivity extends AppCompatActivity implements OnListFragmentInteractionListener {

    private ProgressBar progress;

    /** Shows the container, with the first fragment unless one is being restored. */
    protected void setContent(Bundle savedInstanceState, Fragment first, String tag) {
        setContentView(R.layout.activity_main);
        progress = findViewById(R.id.progress);
        if (savedInstanceState == null)
            switchFragment(first, tag);
    }

    /**
     * true hides the loading indicator (a list request has answered), false shows it.
     */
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
}
