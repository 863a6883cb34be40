/*
 * Renders IconText rows for the application lists, inflating icon_text_row only when no recycled
 * view is given. Each call rewrites every field of the row, so a recycled view shows nothing of
 * the item it showed before. The check image toggles isChecked on the item itself, so the choice
 * lives on the item, not on the view.
 */
package com.obrofen.taskManager.ui;

import android.content.Context;
import android.graphics.Color;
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
 * Shows the running applications: check image, icon, name and memory, plus size and CPU on a
 * tablet. It works on the very list it is given, so the screens sort and change that list and
 * then notify.
 */
public class IconTextArrayAdapter extends ArrayAdapter<IconText> {
    private final boolean isTablet;

    /**
     * Phone layout: without the flag, the size and CPU columns stay hidden.
     */
    public IconTextArrayAdapter(Context context, int textViewResourceId, ArrayList<IconText> items) {
        this(context, textViewResourceId, items, false);
    }

    public IconTextArrayAdapter(Context context, int textViewResourceId, ArrayList<IconText> items,
            boolean isTablet) {
        super(context, textViewResourceId, items);
        this.isTablet = isTablet;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.icon_text_row, parent, false);
        }
        final IconText iconText = getItem(position);

        ((ImageView) row.findViewById(R.id.rowIcon)).setImageDrawable(iconText.mIcon);
        TextView name = (TextView) row.findViewById(R.id.rowName);
        name.setText(iconText.mText);
        // Excluded rows are greyed and can't be checked.
        name.setTextColor(iconText.isExcluded ? Color.GRAY : Color.WHITE);
        ((TextView) row.findViewById(R.id.rowMem)).setText(iconText.mem);

        TextView size = (TextView) row.findViewById(R.id.rowSize);
        TextView cpu = (TextView) row.findViewById(R.id.rowCpu);
        size.setVisibility(isTablet ? View.VISIBLE : View.GONE);
        cpu.setVisibility(isTablet ? View.VISIBLE : View.GONE);
        if (isTablet) {
            // A size of zero or less shows blank rather than a formatted zero.
            size.setText(iconText.size > 0 ? Formatter.formatFileSize(getContext(), iconText.size) : "");
            cpu.setText(iconText.cpu);
        }

        final ImageView check = (ImageView) row.findViewById(R.id.rowCheck);
        // INVISIBLE keeps the image's space in the layout, unlike GONE.
        check.setVisibility(iconText.isExcluded ? View.INVISIBLE : View.VISIBLE);
        check.setImageResource(iconText.isChecked ? R.drawable.checked2 : R.drawable.uncheck2);
        // A new listener is attached on each call, so a recycled view toggles its current item,
        // not the one it first showed.
        check.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the item and this image change; the adapter is not notified.
                iconText.isChecked = !iconText.isChecked;
                check.setImageResource(iconText.isChecked ? R.drawable.checked2 : R.drawable.uncheck2);
            }
        });
        return row;
    }
}
