/*
 * Binds each category name to a checkbox and records ticks in a static position-to-checked map, so
 * whoever reads the selection needs no reference to the adapter. Building a new adapter clears the
 * selection.
 */
package com.ge.mb4watchface.adapters;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.ge.mb4watchface.R;

import java.util.List;

/**
 * A checkbox per category. itemStateArray holds which positions are checked; a new adapter starts
 * with none checked.
 */
public class CBAdapter extends RecyclerView.Adapter<CBAdapter.CBViewHolder> {

    /**
     * Shared by every instance, so only the latest adapter's ticks are valid here.
     */
    public static SparseBooleanArray itemStateArray = new SparseBooleanArray();
    private final List<String> items;

    public CBAdapter(List<String> items) {
        this.items = items;
        itemStateArray = new SparseBooleanArray();
    }

    @Override
    public CBViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cb, parent, false);
        return new CBViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CBViewHolder holder, int position) {
        holder.checkBox.setText(items.get(position));
        // Absent positions read as false. Setting the state on each bind keeps a recycled row from
        // showing another row's tick.
        holder.checkBox.setChecked(itemStateArray.get(position));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, because the one passed to onBindViewHolder
                // can be stale after items move.
                itemStateArray.put(holder.getAdapterPosition(), holder.checkBox.isChecked());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CBViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;

        CBViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.checkbox);
        }
    }
}
