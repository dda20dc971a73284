/*
 * Binds WatchFace records from the catalogue into RecyclerView cards that show the name, install
 * text, language and an animated preview loaded from a model-specific URL. The language code
 * stored on a face is looked up in one string array and shown as the entry at the same index of a
 * parallel array of display names. A tap on a card is forwarded to the listener given at
 * construction, which HomeFragment takes from its host activity.
 */
package com.ge.mb4watchface.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ge.mb4watchface.OnListFragmentInteractionListener;
import com.ge.mb4watchface.R;
import com.ge.mb4watchface.model.WatchFace;

import java.util.Arrays;
import java.util.List;

public class WFAdapter extends RecyclerView.Adapter<WFAdapter.RVViewHolder> {

    private final List<WatchFace> mValues;
    private final OnListFragmentInteractionListener mListener;
    /**
     * langsrt and lang are parallel arrays: langsrt holds the codes stored on faces, and lang
     * holds the labels shown at the same index.
     */
    private List<String> lang, langsrt;
    private Context context;
    private String urlpath;

    public WFAdapter(Context context, List<WatchFace> items, OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
        this.context = context;
        langsrt = Arrays.asList(context.getResources().getStringArray(R.array.language));
        lang = Arrays.asList(context.getResources().getStringArray(R.array.lang));
        SharedPreferences sharedPreferences = context.getSharedPreferences("amazfit", Context.MODE_PRIVATE);
        String model = sharedPreferences.getString("model", "mb4");
        // With model mb4, a face with fileid 7 loads a preview ending mb4/mb4_7.gif.
        urlpath = "https://faceimages.example/" + model + "/" + model + "_";
    }

    @Override
    public RVViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bip, parent, false);
        return new RVViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RVViewHolder holder, int position) {
        final WatchFace watchFace = mValues.get(position);
        // indexOf returns -1 for an absent code, and only matches from index 1 up are replaced by
        // a label, so an absent code or the first entry shows the raw value; a code at index 3
        // shows lang.get(3).
        int ord = langsrt.indexOf(watchFace.lang);
        if (ord>0)
            holder.itemlang.setText(lang.get(ord));
        else
            holder.itemlang.setText(watchFace.lang);

        holder.iteminstall.setText(watchFace.install);
        holder.itemname.setText(watchFace.name);
        Glide.with(context).load(urlpath + watchFace.fileid + ".gif").error(Glide.with(context).load(urlpath + watchFace.fileid + ".gif")).into(holder.itemimage);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // HomeFragment clears its listener on detach and may still build adapters with it,
                // so a null listener simply drops the click.
                if (mListener != null) {
                    mListener.onListFragmentInteraction(watchFace);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    static class RVViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView itemimage;
        TextView itemname;
        TextView iteminstall;
        TextView itemlang;
        ImageButton itemfav;

        RVViewHolder(View view) {
            super(view);
            this.mView = view;
            itemname = view.findViewById(R.id.item_name);
            iteminstall = view.findViewById(R.id.item_install);
            itemlang = view.findViewById(R.id.item_lang);
            itemimage = view.findViewById(R.id.item_image);
            itemfav = view.findViewById(R.id.btnfav);
        }
    }
}
