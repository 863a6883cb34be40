/*
 * Renders IconText items, telling the header from children by comparing packageName with
 * ROOT_TREE_NODE. Each row reuses a recycled view when one is given, and gets its left padding, a
 * bold or normal name, and a formatted size that the header leaves blank.
 */
package com.obrofen.taskManager.taskManager2.ui.others;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrofen.taskManager.IconText;
import com.obrofen.taskManager.R;

import java.util.ArrayList;

/**
 * A one-level tree: the root node (packageName "rootTreeNode") as a header row, and the
 * applications indented under it with icon, name and size.
 */
public class TreeNodeViewArrayAdapter extends ArrayAdapter<IconText> {
    public static final String ROOT_TREE_NODE = "rootTreeNode";

    public TreeNodeViewArrayAdapter(Context context, int textViewResourceId, ArrayList<IconText> items) {
        super(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.tree_node_row, parent, false);
        }
        IconText iconText = getItem(position);
        boolean root = ROOT_TREE_NODE.equals(iconText.packageName);
        // The indent is in density-independent units: on a density-2.0 screen the header gets 8
        // pixels and children 72; the cast truncates.
        int indent = (int) (getContext().getResources().getDisplayMetrics().density * (root ? 4 : 36));
        // Padding is set on every call because a recycled view may come from the other kind of
        // row.
        row.setPadding(indent, row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom());

        ((ImageView) row.findViewById(R.id.rowIcon)).setImageDrawable(iconText.mIcon);
        TextView name = (TextView) row.findViewById(R.id.rowName);
        name.setText(iconText.mText);
        // Normal is set explicitly, or a recycled header row would stay bold.
        name.setTypeface(null, root ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(R.id.rowSize)).setText(
                root ? "" : Formatter.formatFileSize(getContext(), iconText.size));
        return row;
    }
}
