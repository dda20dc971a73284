/*
 * Drives the detail screen and what it feeds: opening it from a catalogue tile, adding and
 * deleting favourites, downloading a face file and deleting it from the Downloads list, and both
 * install methods. Every test starts the stub catalogue server and reads the same "amazfit"
 * preferences the app writes. List contents are therefore asserted through the stored
 * comma-separated ids.
 */
package com.ge.mb4watchface;

import static com.ge.mb4watchface.TestSupport.click;
import static com.ge.mb4watchface.TestSupport.fetch;
import static com.ge.mb4watchface.TestSupport.idle;
import static com.ge.mb4watchface.TestSupport.shownGrid;
import static com.ge.mb4watchface.TestSupport.text;
import static com.ge.mb4watchface.TestSupport.waitFor;
import static com.ge.mb4watchface.TestSupport.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ge.mb4watchface.activity.DetailActivity;
import com.ge.mb4watchface.activity.InstallActivity;
import com.ge.mb4watchface.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stub.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

    private SharedPreferences prefs;
    /**
     * This is where download() stores model mb4, id 3 when not on API 33, and these tests rely on
     * that path.
     */
    private final File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "WatchFace/mb4/mb4_3/mb4_3.bin");

    @Before
    public void start() throws Exception {
        // Started before each test so that network requests from the activities get stub answers.
        CatalogServer.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("amazfit", Context.MODE_PRIVATE);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume, so its click listeners exist
        // on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private DetailActivity detail(String id) {
        return open(DetailActivity.class, new Intent().putExtra("filename", id));
    }

    /** Opens Favourites or Downloads from the menu; returns the tiles' grid. */
    private GridView myList(MainActivity main, int menuId) {
        shadowOf(main).clickMenuItem(menuId);
        idle();
        return main.findViewById(R.id.listview);
    }

    private void delete(GridView list, int position) {
        // Builds a fresh tile view at that position to reach its delete button, then confirms in
        // the dialog that appears.
        list.getAdapter().getView(position, null, list).findViewById(R.id.btndelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void tappingATileOpensItsDetail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shownGrid(main).getChildAt(0).performClick();
        // The started intent carries the tile's face, so the detail screen shows its name.
        DetailActivity detail = open(DetailActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("Mountain Air", text(detail.getWindow().getDecorView(), R.id.item_name));
    }

    @Test
    public void favouritesAreAddedOpenedAndDeleted() {
        DetailActivity detail = detail("25");
        click(detail.getWindow().getDecorView(), R.id.btnaddfav);
        // The second tap adds nothing, which shows an id is not stored twice.
        click(detail.getWindow().getDecorView(), R.id.btnaddfav);
        assertEquals("25,", prefs.getString("mb4_favnew", ""));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView list = myList(main, R.id.nav_fav);
        assertEquals(1, list.getAdapter().getCount());
        // Tapping the tile body opens the face by id, separately from the delete button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.layout).performClick();
        assertEquals("25", shadowOf(main).getNextStartedActivity().getStringExtra("filename"));
        delete(list, 0);
        // With the only favourite gone, the empty-list message shows.
        assertEquals(View.VISIBLE, main.findViewById(R.id.txtnodata).getVisibility());

        prefs.edit().putString("mb4_favnew", "11,1,").apply();
        delete(myList(main, R.id.nav_fav), 1);
        // Deleting position 1 removes id "1" only and leaves "11," intact, so removal works on
        // whole ids.
        assertEquals("11,", prefs.getString("mb4_favnew", ""));
    }

    @Test
    public void downloadWritesTheFaceFileAndDeletingRemovesIt() throws Exception {
        click(detail("3").getWindow().getDecorView(), R.id.btndownload);
        // The download runs on its own thread, so the test polls until the id lands in the
        // downloads list.
        waitFor(() -> prefs.getString("mb4_downnew", "").equals("3,"));
        // The saved file must equal, byte for byte, what the stub serves at the same address.
        assertArrayEquals(fetch("http://wfcatalog.example/download.php?model=mb4&id=3"), Files.readAllBytes(downloaded.toPath()));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView list = myList(main, R.id.nav_down);
        assertEquals(1, list.getAdapter().getCount());
        delete(list, 0);
        // Deleting a download removes the face's whole folder, not just its file.
        assertFalse(downloaded.getParentFile().exists());
    }

    /** Opens Install (method 2), picks the listed store face and taps Install. */
    private InstallActivity pickAndInstall(Intent method2) {
        InstallActivity install = open(InstallActivity.class, method2);
        RecyclerView faces = install.findViewById(R.id.recyclewf);
        assertEquals(1, faces.getAdapter().getItemCount());
        idle();
        faces.findViewHolderForAdapterPosition(0).itemView.performClick();
        click(install.getWindow().getDecorView(), R.id.btnInstall);
        return install;
    }

    @Test
    public void installShowsStepsOrCopiesOverTheChosenFace() throws Exception {
        DetailActivity detail = detail("3");
        click(detail.getWindow().getDecorView(), R.id.btnInstall);
        InstallActivity manual = open(InstallActivity.class, shadowOf(detail).getNextStartedActivity());
        // Method 1 is the manual path: the screen shows help steps instead of copying anything.
        assertTrue(text(manual.getWindow().getDecorView(), R.id.txthelp).contains(manual.getString(R.string.txtalert1)));

        File skins = new File(Environment.getExternalStorageDirectory(), "Android/data/com.xiaomi.hm.health/files/watch_skin_local");
        File target = new File(skins, "storeface0001/storeface0001.bin");
        for (String name : new String[]{"storeface0001.bin", "infos.xml", "preview.png"})
            write(new File(skins, "storeface0001/" + name), new byte[]{1});
        // This face folder has no preview.png, and the single-item check in pickAndInstall shows
        // it is left out of the list.
        write(new File(skins, "noimageface01/noimageface01.bin"), new byte[]{1});
        write(new File(skins, "noimageface01/infos.xml"), new byte[]{1});
        Intent method2 = new Intent().putExtra("model", "mb4").putExtra("filename", "3").putExtra("method", 2);
        // No file has been downloaded yet, so installing over the chosen face must fail and leave
        // the screen open without marking anything installed.
        InstallActivity failed = pickAndInstall(method2);
        assertEquals(failed.getString(R.string.txtinstfail), ShadowToast.getTextOfLatestToast());
        assertFalse(failed.isFinishing() || prefs.getBoolean("binset", false));

        // Writing the file that download() would have saved lets install copy it without a network
        // step.
        write(downloaded, "HMDIAL first".getBytes(StandardCharsets.UTF_8));
        pickAndInstall(method2);
        assertEquals("HMDIAL first", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        // The chosen face's folder name is remembered for later installs.
        assertEquals("storeface0001", prefs.getString("binname", ""));

        write(downloaded, "HMDIAL second".getBytes(StandardCharsets.UTF_8));
        // Reopening with method 2 and tapping Install at once, without picking, overwrites the
        // remembered face with the new file.
        click(open(InstallActivity.class, method2).getWindow().getDecorView(), R.id.btnInstall);
        assertEquals("HMDIAL second", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}
