/*
 * Shows store brands with no paging and a clear that keeps the rows, so a list filled once
 * survives reloads. Each row reuses the store-brand layout with its counts area hidden.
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
import it.jalvono.mainapp.model.RSStoreBrands;

/**
 * Adapter for the store brands that accept meal vouchers: logo and name. It has no header row.
 */
public class CouponStoresAdapter extends BaseItemsAdapter<RSStoreBrands.RSStoreBrand> {

    public CouponStoresAdapter(Context context) {
        // No load-more listener is passed, so getView never requests another page.
        super(context, null);
    }

    @Override
    public long getItemId(int position) {
        RSStoreBrands.RSStoreBrand brand = getItem(position);
        // A position with no item maps to id 0.
        return brand == null ? 0 : brand.ID;
    }

    /**
     * Keeps the brands. They do not depend on the location, and CouponFragment fills them only in
     * onCreate, so the clear before a location reload would leave the list empty for good.
     */
    @Override
    public void clear() {
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.store_brand_item, parent, false);
    }

    @Override
    protected void bindView(Context context, int position, View view) {
        RSStoreBrands.RSStoreBrand brand = getItem(position);

        ViewHolder holder = ViewHolder.getFromView(view);
        // The logo is requested on every bind so a recycled row is given the new brand's logo.
        RSController.getInstance().downloadImage(holder.logoImageView, brand.Logo, false);
        holder.nameTextView.setText(brand.Name);
    }

    private static class ViewHolder {
        ImageView logoImageView;
        TextView nameTextView;

        public static ViewHolder getFromView(View view) {
            // The tag is empty only on a freshly inflated row. Building the holder then also hides
            // the counts area, which stays hidden for every later reuse of that view.
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.logoImageView = (ImageView)view.findViewById(R.id.iv_store_logo);
                holder.nameTextView = (TextView)view.findViewById(R.id.tv_store_name);
                // The row shows no counts.
                view.findViewById(R.id.store_counts_container).setVisibility(View.GONE);
                view.setTag(holder);
            }

            return holder;
        }
    }
}
