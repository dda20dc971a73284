/*
 * Checks under Robolectric that InstallActivity and SyncActivity place an ad banner in their
 * container without squeezing their content to nothing. It also checks that an "adfree" preference
 * hides the container.
 */
package com.ge.mb4watchface;

import static com.ge.mb4watchface.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ge.mb4watchface.activity.InstallActivity;
import com.ge.mb4watchface.activity.SyncActivity;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Reuses the model, id and method extras that DetailActivity sends to InstallActivity, for
     * both screens.
     */
    private final Intent intent = new Intent().putExtra("model", "mb4").putExtra("filename", "1").putExtra("method", 1);

    private Activity start(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets posted main-thread work run before the checks read the layout.
        idle();
        return activity;
    }

    private ViewGroup container(Activity activity) {
        return activity.findViewById(R.id.adView_container);
    }

    @Test
    public void bannerShowsUnlessAdFree() {
        // The banner sits below the content and leaves it room.
        Activity install = start(InstallActivity.class), sync = start(SyncActivity.class);
        assertTrue(container(install).getChildAt(0) instanceof AdView);
        assertTrue(container(sync).getChildAt(0) instanceof AdView);
        // A positive height shows that layout ran and the banner did not push the content out.
        assertTrue(install.findViewById(R.id.txthelp).getHeight() > 0);
        assertTrue(sync.findViewById(R.id.searchButton).getHeight() > 0);

        // Only activities started after this write see it; the two earlier ones are not checked
        // again.
        RuntimeEnvironment.getApplication().getSharedPreferences("amazfit", Context.MODE_PRIVATE)
                .edit().putBoolean("adfree", true).apply();
        assertEquals(View.GONE, container(start(InstallActivity.class)).getVisibility());
    }
}
