package com.ge.mb4watchface;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests: the main looper, the stand-in server, grids and files. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper (and its frames) until the condition holds; server replies come from other threads. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list grid of the screen once it shows tiles. */
    static RecyclerView shownGrid(Activity activity) {
        waitFor(() -> activity.findViewById(R.id.list) != null
                && ((RecyclerView) activity.findViewById(R.id.list)).getChildCount() > 0);
        return activity.findViewById(R.id.list);
    }

    /** Waits until the grid's first tile shows its preview image, loaded from the stand-in server. */
    static void shownPreview(RecyclerView grid) {
        waitFor(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.item_image)).getDrawable() != null);
    }

    /** Records each range that the grid's adapter announces as inserted, as start and count. */
    static List<Integer> insertedRanges(RecyclerView grid) {
        List<Integer> ranges = new ArrayList<>();
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                ranges.add(positionStart);
                ranges.add(itemCount);
            }
        });
        return ranges;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The names shown by the grid's tiles that are laid out, in order. */
    static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        return names;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static byte[] fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    static File write(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }
}
