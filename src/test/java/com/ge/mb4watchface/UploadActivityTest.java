package com.ge.mb4watchface;

import static com.ge.mb4watchface.TestSupport.click;
import static com.ge.mb4watchface.TestSupport.fetch;
import static com.ge.mb4watchface.TestSupport.idle;
import static com.ge.mb4watchface.TestSupport.insertedRanges;
import static com.ge.mb4watchface.TestSupport.names;
import static com.ge.mb4watchface.TestSupport.shownGrid;
import static com.ge.mb4watchface.TestSupport.waitFor;
import static com.ge.mb4watchface.TestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ge.mb4watchface.activity.DetailActivity;
import com.ge.mb4watchface.activity.UploadActivity;
import com.ge.mb4watchface.fragments.FileUPFragment;
import com.ge.mb4watchface.fragments.UserWFFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stub.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    private UploadActivity activity;
    private View screen;

    @Before
    public void start() throws Exception {
        // The server has to be up before the activity is built, since the screen may fetch from it
        // as soon as it starts.
        CatalogServer.start();
        activity = Robolectric.buildActivity(UploadActivity.class).setup().get();
        screen = activity.getWindow().getDecorView();
        idle();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void validatesTheFormThenPostsTheChosenFile() throws Exception {
        // The author field is left empty, so pressing next must set an error on it and keep the
        // first page, which has no post button.
        type(R.id.editName, "Test Upload Face");
        type(R.id.editdesc, "Made by the upload test");
        click(screen, R.id.btnnext);
        assertNotNull(((EditText) screen.findViewById(R.id.editauthor)).getError());
        assertNull(screen.findViewById(R.id.btnpost));

        type(R.id.editauthor, "Tester");
        ((RecyclerView) screen.findViewById(R.id.recyclelang)).findViewHolderForAdapterPosition(1).itemView.performClick();
        click(screen, R.id.btnnext);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FileUPFragment);
        // Posting before a file is chosen must only show the no-file toast.
        click(screen, R.id.btnpost);
        assertEquals(activity.getString(R.string.txtnofile), ShadowToast.getTextOfLatestToast());

        File bin = write(new File(Environment.getExternalStorageDirectory(), "upload.bin"), "HMDIAL uploaded face".getBytes());
        click(screen, R.id.btnchoose);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bin)));
        click(screen, R.id.btnpost);
        // The post goes to the server off the main thread, so the test waits until the screen
        // switches to the users' faces fragment, whose first tile must be the new face.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof UserWFFragment);
        assertEquals("Test Upload Face", names(shownGrid(activity)).get(0));

        // Reads page 0 of the users' faces straight from the server and checks that the first
        // entry carries each form field as sent.
        JSONObject face = new JSONArray(new String(fetch("http://watchfaces.example/getuserwf.php?pageno=0"))).getJSONObject(0);
        assertEquals("Tester", face.getString("wf_author"));
        assertEquals("Made by the upload test", face.getString("wf_desc"));
        assertEquals("en", face.getString("wf_lang"));
        assertEquals("Day", face.getString("wf_features"));
        // Downloading by the stored id must return the uploaded bytes unchanged.
        assertEquals("HMDIAL uploaded face", new String(fetch("http://wfcatalog.example/download.php?model=mb4&id=" + face.getString("wf_id"))));
    }

    @Test
    public void usersFacesGridOpensTheDetail() {
        shadowOf(activity).clickMenuItem(R.id.nav_userwf);
        RecyclerView grid = shownGrid(activity);
        // The first page holds 10 faces.
        assertEquals(10, grid.getAdapter().getItemCount());
        // The observer is registered before scrolling so it sees the next page arrive.
        List<Integer> inserted = insertedRanges(grid);
        grid.scrollToPosition(9);
        waitFor(() -> grid.getAdapter().getItemCount() > 10);
        // The next page must arrive as a single insert that starts at position 10 and covers every
        // item past the first ten.
        assertEquals(Arrays.asList(10, grid.getAdapter().getItemCount() - 10), inserted);
        grid.scrollToPosition(0);
        idle();
        // The intent's serialized face must carry the name shown on the tapped tile.
        grid.getChildAt(0).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(names(grid).get(0), ((com.ge.mb4watchface.model.WatchFace) detail.getSerializableExtra("watchface")).name);
    }
}
