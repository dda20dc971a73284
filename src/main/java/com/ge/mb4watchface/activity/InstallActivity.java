/*
 * Walks the user through copying a downloaded watch face .bin over the .bin of a face already
 * present in a companion app's local watch-skin folder on external storage. The launch intent
 * supplies model, filename and method. Method 1 only shows instructions; any other method picks
 * finalSync1 or finalSync2 from the "binset" preference. finalSync1 copies into the folder
 * remembered in "binname", while finalSync2 lists candidate folders from getwfList, lets the user
 * pick one, overwrites its .bin and remembers that folder. Both copy through copyFile, and a
 * banner ad is loaded after layout unless "adfree" is set.
 */
package com.ge.mb4watchface.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ge.mb4watchface.R;
import com.ge.mb4watchface.adapters.WFListAdapter;
import com.ge.mb4watchface.model.MFItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class InstallActivity extends AppCompatActivity {
    TextView txthelp, txtnote, txtpp;
    ImageView imageWF;
    Button btnInstall, btnmethod2;
    MFItem itemimg;
    /**
     * Path relative to the external storage root, starting and ending with "/" so the root can be
     * prefixed and a folder name appended; this initial value stays when the stored app choice
     * matches neither known value.
     */
    private String mifitFacePath = "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
    SharedPreferences sharedpreferences;
    /**
     * fileext is appended to the source file name built from model and filename.
     */
    String appinstall, model, filename, fileext = ".bin";
    /**
     * Only the value 1 is tested; 0, the default, and 2, sent by btnmethod2, both take the copy
     * path.
     */
    int method = 0;

    FrameLayout adContainerView;
    private AdView adView;
    RecyclerView recyclerView;
    boolean adfree = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.txtinstall);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // A missing string extra leaves model or filename null, and string concatenation then puts
        // the text "null" into the source path.
        model = getIntent().getStringExtra("model");
        method = getIntent().getIntExtra("method", 0);
        filename = getIntent().getStringExtra("filename");

        sharedpreferences = getSharedPreferences("amazfit", MODE_PRIVATE);
        adfree = sharedpreferences.getBoolean("adfree", false);

        // Chooses which companion app's data folder is scanned and written.
        appinstall = sharedpreferences.getString("appinstall", "Mifit");
        if (appinstall.equals("Mifit"))
            mifitFacePath = "/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
        else if (appinstall.equals("Amazfit"))
            mifitFacePath = "/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/";

        txthelp = findViewById(R.id.txthelp);
        txtnote = findViewById(R.id.note);
        imageWF = findViewById(R.id.imageWF);
        btnInstall = findViewById(R.id.btnInstall);
        btnmethod2 = findViewById(R.id.btnmethod2);
        txtpp = findViewById(R.id.txtpp);
        txtpp.setMovementMethod(LinkMovementMethod.getInstance());
        txtpp.setText(Html.fromHtml("<a href=\"https://developer.example/policy/ppmb4.html\">View App Privacy Policy</a>"));
        recyclerView = findViewById(R.id.recyclewf);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(InstallActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        recyclerView.setVisibility(View.GONE);

        // On Android 11 (API level R) and later the alternative-method button is hidden; the else
        // branch below also hides it whenever method is not 1.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            btnmethod2.setVisibility(View.GONE);
        }
        btnmethod2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relaunches this activity with method 2 and finishes the current instance, so
                // back does not return to it.
                Intent intent = new Intent(InstallActivity.this, InstallActivity.class);
                intent.putExtra("model", model);
                intent.putExtra("filename", filename);
                intent.putExtra("method", 2);
                startActivity(intent);
                finish();
            }
        });
        // Instruction-only mode: no preview and no install button, only the numbered steps.
        if (method == 1) {
            btnInstall.setVisibility(View.GONE);
            imageWF.setVisibility(View.GONE);
            txthelp.setText("1. " + getString(R.string.txtalert1) + "\n\n"
                    + "2. " + getString(R.string.txtalert2) + "\n\n"
                    + "3. " + getString(R.string.txtalert3) + "\n\n"
                    + "4. " + getString(R.string.txtalert4) + getString(R.string.txtalert44) + "\n\n"
                    + "5. " + getString(R.string.txtalert5) + "\n\n"
                    + "6. " + getString(R.string.txtalert6) + "\n\n"
                    + "7. " + getString(R.string.txtalert7) + "\n\n"
                    + "8. " + getString(R.string.txtalert8) + "\n\n");
        } else {
            txtnote.setVisibility(View.GONE);
            txtpp.setVisibility(View.GONE);
            btnmethod2.setVisibility(View.GONE);
            // "binset" becomes true after a successful copy in finalSync2 and is cleared by
            // finalSync1 when the remembered folder has no image.
            boolean set = sharedpreferences.getBoolean("binset", false);
            if (set) {
                finalSync1();
            } else {
                finalSync2();
            }
        }

        adContainerView = findViewById(R.id.adView_container);
        if (adfree) {
            adContainerView.setVisibility(View.GONE);
        } else {
            // Posting defers loadBanner until after the container has been laid out, so getAdSize
            // can read a real width instead of 0.
            adContainerView.post(new Runnable() {
                @Override
                public void run() {
                    loadBanner();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // adView stays null when ads are off or loadBanner has not run yet, hence the null checks
        // here and in onResume and onPause.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Called when returning to the activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /**
     * Fast path for a returning user: reuses the folder name stored in "binname" and shows its
     * preview instead of asking for a choice.
     */
    private void finalSync1() {
        String binname = sharedpreferences.getString("binname", "test");
        // A missing or empty folder makes imageExist return false, which falls back to the
        // scanning path below.
        File folder = new File(Environment.getExternalStorageDirectory().toString(), mifitFacePath + binname + "/");
        if (imageExist(folder)) {
            imageWF.setImageBitmap(readFaceImage(folder));
            txthelp.setText( getString(R.string.txtversion1)+"\n\n" +
               getString(R.string.txtalert10) + "\n"
                    + "1. " + getString(R.string.txtalert1) + "\n"
                    + "2. " + getString(R.string.txtalert2) + "\n"
                    + "3. " + getString(R.string.txtalert3) + "\n"
                    + "4. " + getString(R.string.txtalert4) + getString(R.string.txtalert44)
                    + "\n5. " + getString(R.string.txtalert11) + "\n\n"
                    + "6. " + getString(R.string.txtalert13) + "\n\n"
                    + "7. " + getString(R.string.txtalert7) + "\n"
                    + "8. " + getString(R.string.txtalert8));


            btnInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The folder name is read again at click time; it is the same folder whose
                    // preview was shown above.
                    String binname = sharedpreferences.getString("binname", "");
                    File folder = new File(Environment.getExternalStorageDirectory().toString() + mifitFacePath + binname + "/");
                    // mkdirs also returns false when the folder already exists, which is the
                    // normal case here, so the copy goes ahead regardless.
                    boolean success = folder.mkdirs();
                    if (!success) {
                        Log.d("Download", "Directory not created");
                    }
                    Uri filePath = Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/WatchFace/" + model + "/" + model + "_" + filename + "/" + model + "_" + filename + fileext);
                    // The target is <folder>/<folder>.bin, the same naming getwfList requires, so
                    // the existing face file is overwritten.
                    File binfile = new File(Environment.getExternalStorageDirectory().toString() + mifitFacePath + binname + "/" + binname + ".bin");
                    if (!copyFile(filePath, binfile)) {
                        Toast.makeText(InstallActivity.this, getString(R.string.txtinstfail), Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(InstallActivity.this, getString(R.string.txtdonesuc), Toast.LENGTH_LONG).show();
                    onBackPressed();
                }
            });
        } else {
            // Clearing the flag makes later launches go straight to scanning until a new face is
            // chosen.
            sharedpreferences.edit().putBoolean("binset", false).apply();
            finalSync2();
        }
    }

    private void finalSync2() {
        List<MFItem> miList = getwfList();
        int count = miList.size();
        // With no usable folders there is nothing to overwrite, so only instructions are shown.
        if (count == 0) {
            btnInstall.setVisibility(View.GONE);
            imageWF.setVisibility(View.GONE);
            txthelp.setText(getString(R.string.txtversion1) + "\n\n" +
                    getString(R.string.txtemplty1) + "\n"
                    + "\n1. " + getString(R.string.txtalert1) + "\n"
                    + "2. " + getString(R.string.txtalert2) + "\n"
                    + "3. " + getString(R.string.txtalert3) + "\n"
                    + "4. " + getString(R.string.txtalert4) + getString(R.string.txtalert44)
                    + "\n5. " + getString(R.string.txtalert11) + "\n\n"
                    + "6. " + getString(R.string.txtemplty2));
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            btnInstall.setVisibility(View.VISIBLE);
            imageWF.setVisibility(View.GONE);
            // Tapping an item stores it for the install button, hides the list and shows its
            // preview; the list stays hidden for the rest of this activity.
            WFListAdapter adapter = new WFListAdapter(miList, new WFListAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(MFItem itemimg1) {
                    itemimg = itemimg1;
                    imageWF.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    imageWF.setImageBitmap(itemimg.getImage());
                }
            });
            recyclerView.setAdapter(adapter);

            btnInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // itemimg stays null until a list item has been tapped.
                    if (itemimg != null) {
                        Uri filePath = Uri.parse("file://" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/WatchFace/" + model + "/" + model + "_" + filename + "/" + model + "_" + filename + fileext);
                        if (!copyFile(filePath, itemimg.getFile())) {
                            Toast.makeText(InstallActivity.this, getString(R.string.txtinstfail), Toast.LENGTH_LONG).show();
                            return;
                        }
                        // The file was built as <folder>/<folder>.bin, so stripping ".bin"
                        // recovers the folder name, e.g. "1234567890123.bin" gives
                        // "1234567890123", which finalSync1 reuses next time.
                        String binname = itemimg.getFile().getName().replace(".bin", "");
                        sharedpreferences.edit().putString("binname", binname).apply();
                        // Set only after a successful copy, so a failed attempt leaves the
                        // scanning path in place.
                        sharedpreferences.edit().putBoolean("binset", true).apply();
                        Toast.makeText(InstallActivity.this, getString(R.string.txtdone), Toast.LENGTH_LONG).show();
                        onBackPressed();
                    } else {
                        Toast.makeText(InstallActivity.this, "Please select the watchface", Toast.LENGTH_LONG).show();
                    }
                }
            });

            txthelp.setText(getString(R.string.txtversion1) +
                    "\n1. " + getString(R.string.txtalert9) + " " + getString(R.string.txtalert99) + "\n\n"
                    + "2. " + getString(R.string.txtalert10) + "\n"
                    + "3. " + getString(R.string.txtalert1) + "\n"
                    + "4. " + getString(R.string.txtalert2) + "\n"
                    + "5. " + getString(R.string.txtalert3) + "\n"
                    + "6. " + getString(R.string.txtalert4) + getString(R.string.txtalert44)
                    + "\n7. " + getString(R.string.txtalert11) + "\n\n"
                    + "8. " + getString(R.string.txtalert12) + "\n\n"
                    + "9. " + getString(R.string.txtalert7) + "\n"
                    + "10. " + getString(R.string.txtalert8));
        }
    }

    /**
     * Keeps a subfolder only when its name has at least 13 characters, it is a directory, it holds
     * <name>.bin and infos.xml, and it contains an image. Example: folder "1234567890123" with
     * 1234567890123.bin, infos.xml and a.png qualifies; a 12-character name does not. Order
     * follows listFiles.
     */
    private List<MFItem> getwfList() {
        List<MFItem> mifitfilesList = new ArrayList<>();
        File folder = new File(Environment.getExternalStorageDirectory().toString(),
                mifitFacePath);
        // listFiles returns null when the folder is missing or unreadable, giving an empty list.
        File[] files = folder.listFiles();
        if (files != null) {
            for (final File fileInDir : files) {
                if (fileInDir.getName().length() >= 13) {
                    if (fileInDir.isDirectory()) {
                        File binfile = new File(fileInDir, fileInDir.getName() + ".bin");
                        File info = new File(fileInDir, "infos.xml");
                        if (binfile.exists() && info.exists()) {
                            if (imageExist(fileInDir)) {
                                Bitmap image = readFaceImage(fileInDir);
                                // The item keeps the .bin file itself, which finalSync2 later
                                // overwrites and names from.
                                mifitfilesList.add(new MFItem(binfile, "", image));
                            }
                        }
                    }
                }
            }
        }
        return mifitfilesList;
    }

    /**
     * Decodes the first file in listing order whose name ends in .png, .jpg or .gif
     * (case-sensitive) and falls back to the bundled no_imagee drawable when none is found or
     * decoding returns null.
     */
    private Bitmap readFaceImage(final File folder) {
        Bitmap bitmap = null;
        File[] files = folder.listFiles();
        if (files != null) {
            for (final File fileInDir : files) {
                final String filename = fileInDir.getName();
                if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".gif")) {
                    bitmap = BitmapFactory.decodeFile(fileInDir.getPath());
                    // The loop stops at the first match even if it fails to decode; the fallback
                    // below then applies.
                    break;
                }
            }
        }
        if (bitmap == null)
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_imagee);
        return bitmap;
    }

    /**
     * Same suffix test as readFaceImage but without decoding, so a folder can pass here and still
     * show the fallback image.
     */
    private boolean imageExist(final File folder) {
        File[] files = folder.listFiles();
        boolean imagefound = false;
        if (files != null) {
            for (final File fileInDir : files) {
                final String filename = fileInDir.getName();
                if (filename.endsWith(".png") || filename.endsWith(".jpg") || filename.endsWith(".gif")) {
                    imagefound = true;
                    break;
                }
            }
        }
        return imagefound;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true once the source is copied. IOExceptions are printed and give false, and both
     * callers then show the failure toast instead of their success toast.
     */
    private boolean copyFile(Uri filePath, File binfile) {
        FileChannel outputChannel = null;
        FileChannel inputChannel = null;
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            // FileNotFoundException from a missing source is an IOException, so it ends in false
            // via the catch.
            parcelFileDescriptor = getContentResolver().openFileDescriptor(filePath, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                // The boolean result is ignored because an existing file is acceptable; the exists
                // check below decides whether to go on.
                binfile.createNewFile();
                if (binfile.exists() == false) return false;
                inputChannel = new FileInputStream(fileDescriptor).getChannel();
                // Opening a FileOutputStream truncates an existing file, so the old .bin contents
                // are replaced rather than appended to.
                outputChannel = new FileOutputStream(binfile).getChannel();
                outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
                return true;
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            // The finally block runs on every return path, including the early false and the true
            // above, so channels and the descriptor are closed in each case.
            try {
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached when openFileDescriptor returns null or an IOException was caught.
        return false;
    }

    private void loadBanner() {
        // Built here rather than in onCreate, so the lifecycle methods see adView only after the
        // first post has run.
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.ad_unit_id));
        // Clears anything already in the container before inserting the new ad view.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);
        AdRequest adRequest =
                new AdRequest.Builder().build();
        AdSize adSize = getAdSize();
        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);
        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = adContainerView.getWidth();
        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }
        // The adaptive size API takes density-independent pixels, e.g. a width of 1080 px at
        // density 2.75 gives 392 after the int cast truncates 392.7.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
