/*
 * Fluent builder over a plain Dialog using dialog_list. create() must come first, because it makes
 * the dialog and the item container that every other method uses; then the title, the cancel flags
 * and the items are set, and show() displays it. build() only returns the builder. Each item is a
 * row in a LinearLayout that reports its own position when tapped.
 */
package com.dallarex.fireplace.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallarex.element4.R;

/**
 * A dialog with a title and a list of items; a tapped item closes it and reports its position.
 */
public class ListDialogBuilder {
    public enum ItemColor {
        /**
         * Each constant carries a colour resource, resolved against the context when an item is
         * added.
         */
        Orange(R.color.colorOrange);

        final int colorId;

        ItemColor(int colorId) {
            this.colorId = colorId;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    private final Context context;
    private Dialog dialog;
    private LinearLayout itemLayout;

    public ListDialogBuilder(Context context) {
        this.context = context;
    }

    public ListDialogBuilder create() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_list);
        itemLayout = dialog.findViewById(R.id.layout_items);
        return this;
    }

    public ListDialogBuilder setTitle(String title) {
        ((TextView) dialog.findViewById(R.id.text_title)).setText(title);
        return this;
    }

    public ListDialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public ListDialogBuilder setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ListDialogBuilder addItem(String text, ItemColor color, final OnItemClickListener listener) {
        // The child count before adding becomes the item's position, so items report 0, 1, 2 in
        // the order they were added.
        final int position = itemLayout.getChildCount();
        // Inflated without a parent, so the row gets LinearLayout's default layout params when it
        // is added below.
        TextView item = (TextView) View.inflate(context, R.layout.item_dialog, null);
        item.setText(text);
        item.setTextColor(ContextCompat.getColor(context, color.colorId));
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when the listener runs.
                dialog.dismiss();
                listener.onItemClick(position);
            }
        });
        itemLayout.addView(item);
        return this;
    }

    public ListDialogBuilder build() {
        return this;
    }

    public void show() {
        dialog.show();
    }
}
