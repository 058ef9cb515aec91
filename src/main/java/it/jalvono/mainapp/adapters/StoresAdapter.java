/*
 * Fills each list row from one RSStores.RSStore. The brand is looked up through RSController by
 * the store's SB value and supplies the logo and name, and the store's SellPoints and Offers
 * counts pick the plural texts. newView inflates a row and bindView fills it. ViewHolder caches
 * the row's child views in the view's tag, so a recycled row is not searched again.
 */
package it.jalvono.mainapp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.model.RSStores;

/**
 * Adapter for the store map list, one row per store brand: brand logo and name, the number of
 * stores (SellPoints) and of offers. The map sits outside the list, so there is no header row.
 */
public class StoresAdapter extends BaseItemsAdapter<RSStores.RSStore> {

    public StoresAdapter(Context context) {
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
        return LayoutInflater.from(context).inflate(R.layout.store_brand_item, parent, false);
    }

    @Override
    protected void bindView(Context context, int position, View view) {
        RSStores.RSStore store = getItem(position);

        ViewHolder holder = ViewHolder.getFromView(view);
        // Logo and name are shown only when the brand is known to the controller.
        RSStoreBrands.RSStoreBrand brand = RSController.getInstance().getStoreBrand(store.SB);
        // The logo is cleared first because a recycled row still holds the previous brand's logo;
        // without this, an unknown brand or one whose download is still pending would show another
        // brand's image.
        holder.logoImageView.setImageDrawable(null);
        holder.nameTextView.setText(brand == null ? null : brand.Name);
        if (brand != null)
            RSController.getInstance().downloadImage(holder.logoImageView, brand.Logo, false);

        Resources res = view.getResources();
        // getQuantityString takes the count twice: once to choose the plural form and once as the
        // format argument. So a count of 1 selects the resource's singular form, and the same 1 is
        // written into it.
        holder.pointsTextView.setText(res.getQuantityString(R.plurals.stores_count, store.SellPoints, store.SellPoints));
        holder.offersTextView.setText(res.getQuantityString(R.plurals.products_in_offers, store.Offers, store.Offers));
    }

    private static class ViewHolder {
        ImageView logoImageView;
        TextView nameTextView;
        TextView pointsTextView;
        TextView offersTextView;

        public static ViewHolder getFromView(View view) {
            // The holder is made on the first bind of a freshly inflated row and stored as the
            // view's tag. Later binds of the same view reuse it, so nothing else may use this
            // view's tag.
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.logoImageView = (ImageView)view.findViewById(R.id.iv_store_logo);
                holder.nameTextView = (TextView)view.findViewById(R.id.tv_store_name);
                holder.pointsTextView = (TextView)view.findViewById(R.id.tv_store_points);
                holder.offersTextView = (TextView)view.findViewById(R.id.tv_offers_count);
                view.setTag(holder);
            }

            return holder;
        }
    }
}
