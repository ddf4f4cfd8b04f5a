/*
 * Shows the visible sidebar modules as rows with a localized title and an icon. The module list is
 * read from the shared DataManager once, when the adapter is built, so a caller must build a new
 * adapter to show a changed list. Each row looks up its title and icon resources by the name keys
 * stored on the module.
 */
package com.melnebex.hseq.sidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.SidebarModule;

import java.util.List;

import no.melnebex.hseq.steconfer.R;

public class SidebarAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layoutInflater;

    private List<SidebarModule> sidebarModules;

    public SidebarAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        DataManager dataManager = DataManager.getInstance();
        // The list is taken once here and is not re-read later, so visibility changes appear only
        // after a new adapter replaces this one.
        this.sidebarModules = dataManager.getSidebar().getVisibleSidebarModules();
    }

    @Override
    public int getCount() {
        return sidebarModules.size();
    }

    @Override
    public Object getItem(int position) {
        return sidebarModules.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, so clicks have to be resolved by position through
        // getItem.
        return -1L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A recycled row already holds its ViewHolder in the tag, which saves the findViewById
        // lookups on each bind.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.sidebar_row, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.tvTitle);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SidebarModule sidebarModule = sidebarModules.get(position);

        // getIdentifier returns 0 when no string resource has this name, and the row then shows
        // the "???" placeholder.
        int stringResourceId = context.getResources().getIdentifier(sidebarModule.getTitleKey(), "string", context.getPackageName());
        if (stringResourceId != 0) {
            viewHolder.textView.setText(context.getString(stringResourceId));
        } else {
            viewHolder.textView.setText("???");
        }

        int imageResourceId = context.getResources().getIdentifier(sidebarModule.getIconKey(), "drawable", context.getPackageName());
        if (imageResourceId != 0) {
            viewHolder.imageView.setImageDrawable(context.getResources().getDrawable(imageResourceId));
        } else {
            // Clearing the image matters for recycled rows, which would otherwise keep the
            // previous module's icon.
            viewHolder.imageView.setImageDrawable(null);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView imageView;
        TextView textView;
    }
}
