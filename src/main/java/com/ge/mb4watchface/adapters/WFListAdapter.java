/*
 * Shows MFItem bitmaps in a RecyclerView, one image per item, and hands the tapped item to an
 * OnItemClickListener supplied by the caller. The list is held by reference, so a caller that
 * changes it must notify the adapter.
 */
package com.ge.mb4watchface.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ge.mb4watchface.R;
import com.ge.mb4watchface.model.MFItem;

import java.util.List;

public class WFListAdapter extends RecyclerView.Adapter<WFListAdapter.WFViewHolder> {
    private List<MFItem> wfList;
    /**
     * Every click calls it without a null check, so it must be non-null.
     */
    private final OnItemClickListener listener;

    public WFListAdapter(List<MFItem> wfList, OnItemClickListener listener) {
        this.wfList = wfList;
        this.listener = listener;
    }

    @Override
    public WFViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_mf, viewGroup, false);

        return new WFViewHolder(view);
    }

    @Override
    public void onBindViewHolder(WFViewHolder holder, final int position) {
        final MFItem wf = wfList.get(position);

        // The bitmap is set as it is, with no scaling and no loading off the main thread.
        holder.wfImage.setImageBitmap(wf.getImage());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the item captured at bind time rather than looking it up by position at
                // click time.
                listener.onItemClick(wf);
            }
        });
    }

    @Override
    public int getItemCount() {
        return wfList.size();
    }

    static class WFViewHolder extends RecyclerView.ViewHolder {
        ImageView wfImage;

        WFViewHolder(View itemView) {
            super(itemView);
            wfImage = itemView.findViewById(R.id.wfimage);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(MFItem item);
    }
}
