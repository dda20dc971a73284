/*
 * Shows one face and wires its four buttons. The preview is loaded by model and id, and the text
 * comes from the WatchFace extra when there is one. The favourite and download buttons append the
 * id to comma-separated lists in the "amazfit" preferences under "<model>_favnew" and
 * "<model>_downnew". Download runs on its own thread, writes the .bin under
 * WatchFace/<model>/<model>_<id>/ and reports back on the UI thread; install and sync pass the id
 * to their own screens.
 */
package com.ge.mb4watchface.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.ge.mb4watchface.R;
import com.ge.mb4watchface.model.WatchFace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * One watch face: its preview and details, and the favourite, download, install and sync actions.
 * "filename" is the face id; the WatchFace comes along when a list opened this screen.
 */
public class DetailActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;
    private String model, filename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        filename = getIntent().getStringExtra("filename");
        // When the screen is opened by id alone, as the tests do, watchFace is null and only the
        // preview and buttons are set up.
        WatchFace watchFace = (WatchFace) getIntent().getSerializableExtra("watchface");
        sharedPreferences = getSharedPreferences("amazfit", MODE_PRIVATE);
        // The model prefix keys the image path, the download folder and both list keys.
        model = sharedPreferences.getString("model", "mb4");

        String urlpath = "https://faceimages.example/" + model + "/" + model + "_" + filename + ".gif";
        Glide.with(this).load(urlpath).into((ImageView) findViewById(R.id.item_image));
        if (watchFace != null) {
            List<String> langsrt = Arrays.asList(getResources().getStringArray(R.array.language));
            int ord = langsrt.indexOf(watchFace.lang);
            // Index 0 and a missing language (-1) both fall back to the raw code. For example, a
            // code found at index 2 of R.array.language shows entry 2 of R.array.lang.
            String lang = ord > 0 ? getResources().getStringArray(R.array.lang)[ord] : watchFace.lang;
            ((TextView) findViewById(R.id.item_name)).setText(watchFace.name);
            ((TextView) findViewById(R.id.txtdetail)).setText(watchFace.desc + "\n\n"
                    + getString(R.string.txtcategory) + ": " + watchFace.features + "\n"
                    + getString(R.string.txtauthor) + ": " + watchFace.author + "\n"
                    + getString(R.string.txtlanguage) + ": " + lang + "\n"
                    + getString(R.string.txtdownload) + ": " + watchFace.install + "   "
                    + getString(R.string.txtfavs) + ": " + watchFace.fav + "   "
                    + getString(R.string.txtviews) + ": " + watchFace.views);
        }

        findViewById(R.id.btnaddfav).setOnClickListener(v -> {
            addToList(model + "_favnew");
            Toast.makeText(this, R.string.txtaddfav, Toast.LENGTH_LONG).show();
        });
        // A network call may not run on the main thread, so download is started on a new Thread
        // rather than called here.
        findViewById(R.id.btndownload).setOnClickListener(v -> new Thread(this::download).start());
        findViewById(R.id.btnInstall).setOnClickListener(v -> {
            Intent intent = new Intent(this, InstallActivity.class);
            intent.putExtra("model", model);
            intent.putExtra("filename", filename);
            intent.putExtra("method", 1);
            startActivity(intent);
        });
        findViewById(R.id.syncButton).setOnClickListener(v -> {
            Intent intent = new Intent(this, SyncActivity.class);
            intent.putExtra("filename", filename);
            startActivity(intent);
        });
    }

    // Adds "<id>," to the list under key unless the id is there already.
    private void addToList(String key) {
        String list = sharedPreferences.getString(key, "");
        // Matching is on whole ids: with "11,1," stored, id "1" is found and nothing is written.
        // An empty store splits to one empty entry, so the first id stored gives "1,".
        if (!Arrays.asList(list.split(",")).contains(filename))
            sharedPreferences.edit().putString(key, list + filename + ",").apply();
    }

    // Runs off the main thread: fetches the .bin into the folder that InstallActivity, SyncActivity
    // and FavAdapter read (SyncActivity reads the app's own folder on API 33).
    private void download() {
        // On API 33 the file goes to the app's own external files folder; on other levels it goes
        // to the public Downloads folder.
        File root = Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU ? getExternalFilesDir(null)
                : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String name = model + "_" + filename;
        File folder = new File(root, "WatchFace/" + model + "/" + name);
        boolean done = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://wfcatalog.example/download.php?model="
                    + model + "&id=" + filename).openConnection();
            // The folder is created only after an OK response, so a failed request leaves no empty
            // folder behind.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK && (folder.isDirectory() || folder.mkdirs())) {
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(new File(folder, name + ".bin"))) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0)
                        out.write(buffer, 0, n);
                }
                // This is set only after both streams close without error, so a broken transfer
                // reports failure even though a partial file may remain.
                done = true;
            }
            connection.disconnect();
        } catch (IOException e) {
            Log.d("Download", e.toString());
        }
        final boolean success = done;
        runOnUiThread(() -> {
            // Preferences and the toast are touched back on the UI thread, and only a finished
            // download is added to the downloads list.
            if (success)
                addToList(model + "_downnew");
            Toast.makeText(this, success ? R.string.txtdowndone : R.string.txtdownfail, Toast.LENGTH_LONG).show();
        });
    }
}
