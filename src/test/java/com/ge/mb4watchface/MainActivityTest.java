/*
 * Robolectric tests of the launcher against the stub catalogue server. They cover the first page
 * and scroll paging, the recent ordering, search by text, categories, language and sort, and the
 * app choice that moves where install looks for faces. The search helper drives the real search
 * screen, and several checks read the filters it leaves in the "amazfit" preferences.
 */
package com.ge.mb4watchface;

import static com.ge.mb4watchface.TestSupport.click;
import static com.ge.mb4watchface.TestSupport.idle;
import static com.ge.mb4watchface.TestSupport.insertedRanges;
import static com.ge.mb4watchface.TestSupport.names;
import static com.ge.mb4watchface.TestSupport.shownGrid;
import static com.ge.mb4watchface.TestSupport.shownPreview;
import static com.ge.mb4watchface.TestSupport.text;
import static com.ge.mb4watchface.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ge.mb4watchface.activity.InstallActivity;
import com.ge.mb4watchface.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stub.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        // Starting the stub before building the activity means the first page request already gets
        // an answer.
        CatalogServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = activity.getSharedPreferences("amazfit", Context.MODE_PRIVATE);
    }

    private void tapItem(int recyclerId, int position) {
        ((RecyclerView) activity.findViewById(recyclerId)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Positions, not labels, choose the language and categories, so these tests depend on the
     * order of the resource arrays. The sort argument is a radio button id.
     */
    private void search(String name, int language, int sort, int... categories) {
        shadowOf(activity).clickMenuItem(R.id.nav_search);
        idle();
        ((EditText) activity.findViewById(R.id.editSearch)).setText(name);
        // Each tap toggles that category, so a position listed twice would cancel itself.
        for (int category : categories) tapItem(R.id.recycle, category);
        tapItem(R.id.recyclelang, language);
        click(activity.getWindow().getDecorView(), sort);
        click(activity.getWindow().getDecorView(), R.id.btnSearch);
    }

    @Test
    public void showsTheCatalogueAndLoadsTheNextPageOnScroll() {
        RecyclerView grid = shownGrid(activity);
        shownPreview(grid);
        // The stub server's first page holds ten faces.
        assertEquals(10, grid.getAdapter().getItemCount());
        assertEquals("Mountain Air", text(grid.getChildAt(0), R.id.item_name));
        assertEquals("Chinese", text(grid.getChildAt(0), R.id.item_lang));
        assertEquals("311", text(grid.getChildAt(1), R.id.item_install));
        // The loading indicator is hidden once the first list request has answered.
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // Records adapter insertions from here on, so the check below can tell an appended page
        // from a full reload.
        List<Integer> inserted = insertedRanges(grid);
        grid.scrollToPosition(9);
        waitFor(() -> grid.getAdapter().getItemCount() == 20);
        // One insertion, recorded as 10 and 10, shows the second page was appended after the first
        // ten items.
        assertEquals(Arrays.asList(10, 10), inserted);
        grid.scrollToPosition(19);
        idle();
        // A face from the second page becomes visible once the grid is scrolled to the end.
        assertTrue(names(grid).contains("Cat Nap"));

        search("no such face", 0, R.id.radiorecent);
        // A search with no match ends on the empty message instead of a list.
        waitFor(() -> text(activity.findViewById(R.id.container), R.id.txtnone).equals("No records found"));
    }

    @Test
    public void recentListsNewestFirst() {
        shadowOf(activity).clickMenuItem(R.id.nav_recent);
        idle();
        // Choosing Recent also saves "recent" as the filter preference.
        assertEquals("recent", prefs.getString("filter", ""));
        assertEquals(Arrays.asList("Mountain Air", "Big Numbers", "Red Fox"), names(shownGrid(activity)).subList(0, 3));
    }

    @Test
    public void searchFiltersByTextCategoriesLanguageAndSort() {
        shownGrid(activity);
        search("a", 3, R.id.radiodown, 2, 3);
        // Category positions 2 and 3 become repeated form fields, each followed by an ampersand,
        // ready to append to a query.
        assertEquals("cats[]=Analog&cats[]=Digital&", prefs.getString("cat", ""));
        // Language position 3 is stored as its code, and the download-count sort is stored as
        // "top".
        assertEquals("ru", prefs.getString("lang", ""));
        assertEquals("top", prefs.getString("filter", ""));
        waitFor(() -> names((RecyclerView) activity.findViewById(R.id.list)).equals(Arrays.asList("Tiger Stars", "Panda Face")));
    }

    @Test
    public void amazfitChoiceMovesInstallToItsFolder() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.nav_app);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry of MainActivity.APPS.
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("Amazfit", prefs.getString("appinstall", ""));

        // A complete face folder, preview included, under the second app's package, so the install
        // screen should now find it there.
        File face = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/amazfitface01");
        for (String name : new String[]{"amazfitface01.bin", "infos.xml", "preview.png"})
            TestSupport.write(new File(face, name), new byte[]{1});
        Intent intent = new Intent(activity, InstallActivity.class).putExtra("model", "mb4").putExtra("filename", "1").putExtra("method", 2);
        InstallActivity install = Robolectric.buildActivity(InstallActivity.class, intent).setup().get();
        assertEquals(1, ((RecyclerView) install.findViewById(R.id.recyclewf)).getAdapter().getItemCount());
    }
}
