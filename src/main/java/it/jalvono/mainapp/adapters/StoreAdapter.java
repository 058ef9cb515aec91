/*
 * Shows one brand's stores as a flat, unpaged list: no load-more listener is passed, and ids come
 * from each store's own ID. Rows are text only, filled through a view holder cached in the row's
 * tag.
 */
package it.jalvono.mainapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.model.RSStores;

/**
 * Adapter for the stores of one brand: address, zip and city, distance and number of offers. The
 * map sits outside the list, so there is no header row.
 */
public class StoreAdapter extends BaseItemsAdapter<RSStores.RSStore> {

    public StoreAdapter(Context context) {
        super(context, null);
    }

    @Override
    public long getItemId(int position) {
        RSStores.RSStore store = getItem(position);
        // A position with no item maps to id 0.
        return store == null ? 0 : store.ID;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.store_item, parent, false);
    }

    @Override
    protected void bindView(Context context, int position, View view) {
        RSStores.RSStore store = getItem(position);

        ViewHolder holder = ViewHolder.getFromView(view);
        holder.addressTextView.setText(store.Address);
        // Zip and City are joined by a space; for example, a Zip of 20100 and a City of "Rome"
        // give "20100 Rome".
        holder.cityTextView.setText(store.Zip + " " + store.City);
        // Distance is taken to be in kilometres, e.g. 1.25 shows as "1,3 km" in Italian.
        holder.distanceTextView.setText(String.format("%.1f km", store.Distance));
        // Offers both selects the plural form and is the number shown, so 0 uses whichever form
        // the language assigns to zero.
        holder.offersTextView.setText(view.getResources().getQuantityString(R.plurals.products_in_offers,
                store.Offers, store.Offers));
    }

    private static class ViewHolder {
        TextView addressTextView;
        TextView cityTextView;
        TextView distanceTextView;
        TextView offersTextView;

        public static ViewHolder getFromView(View view) {
            // The first bind builds and tags the holder; later binds of the same view reuse it.
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.addressTextView = (TextView)view.findViewById(R.id.tv_store_address);
                holder.cityTextView = (TextView)view.findViewById(R.id.tv_store_city);
                holder.distanceTextView = (TextView)view.findViewById(R.id.tv_store_distance);
                holder.offersTextView = (TextView)view.findViewById(R.id.tv_offers_count);
                view.setTag(holder);
            }

            return holder;
        }
    }
}
