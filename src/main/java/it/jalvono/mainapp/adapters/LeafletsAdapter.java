/*
 * Binds leaflet items into list rows that show the leaflet image, its SB text as the title and its
 * validity period as the subtitle. The image is loaded through the shared RSController instance.
 * Each inflated row keeps a ViewHolder in its view tag, so recycled rows skip the child lookups.
 */
package it.jalvono.mainapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.model.RSLeaflets;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LeafletsAdapter extends BaseItemsAdapter<RSLeaflets.RSLeaflet> {
    /**
     * Prints a two-digit day and month separated by a slash, with no year, in the default locale;
     * it is built once and reused for every row.
     */
    private SimpleDateFormat mDateFormat;

    public LeafletsAdapter(Context context) {
        super(context, null);

        mDateFormat = new SimpleDateFormat("dd/MM", Locale.getDefault());
    }

    @Override
    public long getItemId(int position) {
        RSLeaflets.RSLeaflet leaflet = getItem(position);
        // A position with no item maps to id 0, so 0 also serves as the "no item" id.
        return leaflet == null ? 0 : leaflet.ID;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.leaflet_item, parent, false);
    }

    @Override
    protected void bindView(Context context, int position, View view) {
        RSLeaflets.RSLeaflet leaflet = getItem(position);

        ViewHolder holder = ViewHolder.getFromView(view);
        RSController.getInstance().downloadImage(holder.iconImageView, leaflet.Image, false);
        holder.titleTextView.setText(leaflet.SB);

        // Both ends of the period go through the same formatter, and the surrounding wording is
        // fixed text rather than a string resource.
        String date = String.format("Dal %s al %s",
                mDateFormat.format(leaflet.From),
                mDateFormat.format(leaflet.To)
        );
        holder.subtitleTextView.setText(date);
    }

    private static class ViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
        TextView subtitleTextView;

        public static ViewHolder getFromView(View view) {
            // The tag is null only on a freshly inflated row; the three child views are then
            // looked up once and cached on the view for later binds.
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.iconImageView = (ImageView)view.findViewById(R.id.iv_leaflet_icon);
                holder.titleTextView = (TextView)view.findViewById(R.id.tv_leaflet_title);
                holder.subtitleTextView = (TextView)view.findViewById(R.id.tv_leaflet_subtitle);
                view.setTag(holder);
            }

            return holder;
        }
    }

}
