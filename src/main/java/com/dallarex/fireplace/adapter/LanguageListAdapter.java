/*
 * RecyclerView adapter over a LanguageItem list that the caller owns: setData keeps the given list
 * itself and getData hands back that same list, so a caller can change the selected flags and then
 * call notifyDataSetChanged to redraw the checks. Taps go to the registered ItemClickListener with
 * the row's current position.
 */
package com.dallarex.fireplace.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.dallarex.element4.R;
import com.dallarex.fireplace.bean.LanguageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The language list: each row shows a language's name, checked when it is the selected one.
 */
public class LanguageListAdapter extends RecyclerView.Adapter<LanguageListAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemClick(int position, View view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckedTextView nameView;

        ViewHolder(View itemView) {
            super(itemView);
            // The root of item_language must be a CheckedTextView, or this cast throws.
            nameView = (CheckedTextView) itemView;
        }
    }

    private List<LanguageItem> data = new ArrayList<>();
    private ItemClickListener listener;

    public void setData(List<LanguageItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public List<LanguageItem> getData() {
        return data;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        LanguageItem item = data.get(position);
        holder.nameView.setText(item.getName());
        holder.nameView.setChecked(item.isSelected());
        // A new click listener is set on every bind, replacing the one from the row's previous
        // item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, taps are ignored.
                if (listener != null) {
                    // The position is read when the row is tapped, not when it is bound, so it
                    // stays right after rows move; it is NO_POSITION (-1) for a row that is being
                    // removed.
                    listener.onItemClick(holder.getAdapterPosition(), v);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
