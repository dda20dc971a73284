/*
 * Shows the languages as radio buttons with one checked. A tap stores its position in the static
 * langselect and redraws the list so the old choice unchecks, and a new adapter resets the choice
 * to the first entry.
 */
package com.ge.mb4watchface.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.ge.mb4watchface.R;

import java.util.List;

/**
 * One choice among the languages. langselect is the chosen position, 0 until one is chosen.
 */
public class LangAdapter extends RecyclerView.Adapter<LangAdapter.LangViewHolder> {

    public static int langselect = 0;
    private final List<String> items;

    public LangAdapter(List<String> items) {
        this.items = items;
        langselect = 0;
    }

    @Override
    public LangViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lang, parent, false);
        return new LangViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LangViewHolder holder, int position) {
        holder.radio.setText(items.get(position));
        // The checked state comes from langselect on every bind, not from the button, so recycled
        // rows stay right.
        holder.radio.setChecked(position == langselect);
        holder.radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                langselect = holder.getAdapterPosition();
                // Without a full refresh, the previously chosen button would stay checked
                // alongside the new one.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class LangViewHolder extends RecyclerView.ViewHolder {
        RadioButton radio;

        LangViewHolder(View view) {
            super(view);
            radio = view.findViewById(R.id.radio);
        }
    }
}
