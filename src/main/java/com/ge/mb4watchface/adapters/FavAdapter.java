/*
 * Fills a grid of saved watch faces, one cell per id string, each showing an animated preview that
 * Glide loads from a URL built from the device model and the id. Tapping a cell opens
 * DetailActivity for that id. The delete button asks for confirmation, then removes the id from a
 * comma-terminated list in the "amazfit" preferences. In download mode it also deletes the face's
 * folders on external storage. After a removal, the hosting MainActivity swaps in a fresh
 * MyFragment, which rebuilds this adapter from the updated preference, so the list held here is
 * never edited in place.
 */
package com.ge.mb4watchface.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.ge.mb4watchface.R;
import com.ge.mb4watchface.activity.DetailActivity;
import com.ge.mb4watchface.activity.MainActivity;
import com.ge.mb4watchface.fragments.MyFragment;

import java.io.File;
import java.util.List;

public class FavAdapter extends BaseAdapter {

    private Context context;
    private List<String> faceList;
    private LayoutInflater inflater;
    private String model,urlpath,title;
    /**
     * Relative path under external storage where the companion app keeps installed faces; the
     * constructor replaces it according to the appinstall preference.
     */
    private String mifitFacePath="/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
    String appinstall;

    public FavAdapter(Context context, List<String> faceList, String title){
        this.context=context;
        this.faceList=faceList;
        this.title=title;

        inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SharedPreferences sharedPreferences=context.getSharedPreferences("amazfit",Context.MODE_PRIVATE);
        model=sharedPreferences.getString("model","mb4");
        // Preview base ending in model/model_, so with model mb4 and id 12 getView loads a file
        // ending mb4/mb4_12.gif.
        urlpath="https://faceimages.example/"+model+"/"+model+"_";
        appinstall=sharedPreferences.getString("appinstall","Mifit");

        // Any appinstall value other than the two checked here leaves mifitFacePath at its initial
        // value.
        if(appinstall.equals("Mifit"))
        {
            mifitFacePath="/Android/data/com.xiaomi.hm.health/files/watch_skin_local/";
        }
        else if(appinstall.equals("Amazfit"))
        {
            mifitFacePath="/Android/data/com.huami.watch.hmwatchmanager/files/watch_skin_local/";
        }
    }

    @Override
    public int getCount() {
        return faceList.size();
    }

    @Override
    public Object getItem(int position) {
        return faceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified only by their position.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Reuses a recycled row when the ListView passes one; both listeners are set again on
        // every call, so a reused row never keeps the previous id.
        if(view==null)
            view=inflater.inflate(R.layout.item_fav,parent,false);

        final String fileid=(String) getItem(position);
        ImageView faceImage=view.findViewById(R.id.face_image);
        ImageButton btndelete=view.findViewById(R.id.btndelete);
        RelativeLayout layout=view.findViewById(R.id.layout);
        // Glide cancels any load still pending on this ImageView before starting the new one,
        // which keeps recycled rows from showing the wrong preview.
        Glide.with(context).load(urlpath+fileid+".gif").error(Glide.with(context).load(urlpath+fileid+".gif")).into(faceImage);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, DetailActivity.class);
                intent.putExtra("filename",fileid);
                intent.putExtra("adcount",2);
                context.startActivity(intent);
            }
        });

        btndelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AlertDialog.Builder(context)
                        .setMessage(context.getString(R.string.txtdelwf))
                        .setPositiveButton(context.getString(R.string.txtyes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                SharedPreferences sharedPreferences=context.getSharedPreferences("amazfit", Context.MODE_PRIVATE);
                                // The title given by MyFragment decides which list is edited:
                                // "favourite" edits favourites, and anything else edits the
                                // downloads list and its files.
                                if (title.equals("favourite"))
                                {

                                    String mset=sharedPreferences.getString("mb4_favnew","");
                                    Log.d("mset_favnew=",mset);
                                    // An empty stored list means there is nothing to remove, so
                                    // neither the preference nor the screen changes.
                                    if (!mset.equals(""))
                                    {
                                        // The leading comma lets every id, including the first, be
                                        // matched as ,id, inside the comma-terminated list:
                                        // "12,34," with id 12 becomes ",12,34,", then ",34,", then
                                        // "34,".
                                        mset=(","+mset).replace(","+fileid+",",",").substring(1);
                                        // apply() updates the in-memory preferences at once, so
                                        // the fragment swapped in right after already reads the
                                        // shortened list; the swap requires the context to be a
                                        // MainActivity.
                                        sharedPreferences.edit().putString("mb4_favnew", mset).apply();
                                        ((MainActivity)context).switchFragment(MyFragment.newInstance("favourite"),"favourite");
                                        Toast.makeText(context, context.getString(R.string.txtrmfav), Toast.LENGTH_LONG).show();
                                    }

                                }
                                else
                                {

                                    String mset=sharedPreferences.getString("mb4_downnew","");
                                    Log.d("msetdown=",mset);
                                    if (!mset.equals(""))
                                    {
                                        mset=(","+mset).replace(","+fileid+",",",").substring(1);
                                        sharedPreferences.edit().putString("mb4_downnew", mset).apply();

                                        // Folder in the public Downloads directory, laid out as
                                        // WatchFace/model/model_id, that holds the downloaded
                                        // face.
                                        File wffile =new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/WatchFace/"+model+"/"+model+"_" + fileid + "/");
                                        if(wffile.exists()) {
                                            deleteRecursive(wffile);
                                        }

                                        // Below Android 11 the app can reach another app's
                                        // directory under external storage, but scoped storage
                                        // blocks that from Android 11 on, so the installed copy is
                                        // removed only on older versions.
                                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                            wffile = new File(Environment.getExternalStorageDirectory().toString() + mifitFacePath + model + "_" + fileid + "/");
                                            if (wffile.exists()) {
                                                deleteRecursive(wffile);
                                            }
                                        }

                                        ((MainActivity)context).switchFragment(MyFragment.newInstance("download"),"download");
                                        Toast.makeText(context, context.getString(R.string.txtwfdel), Toast.LENGTH_LONG).show();
                                    }


                                }

                            }})
                        .setNegativeButton(android.R.string.cancel, null).setIcon(R.drawable.ic_delete)
                        .show();
            }

        });
        return view;
    }

    /**
     * Deletes depth-first, because File.delete removes only empty directories. listFiles returns
     * null when a directory cannot be read, and that case goes straight to deleting the entry
     * itself.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null)
                for (File child : children)
                    deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

}
