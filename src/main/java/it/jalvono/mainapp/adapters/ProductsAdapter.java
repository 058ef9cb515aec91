/*
 * Binds paged product rows. Paging comes from BaseItemsAdapter through loadMoreListener, and the
 * optional ProductsAdapterListener receives the product whose add button was tapped. Each bind
 * reloads the photo, sets the texts and rewires the button. A view holder kept in the row's tag
 * avoids repeating the lookups.
 */
package it.jalvono.mainapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.model.RSProducts;

/**
 * Adapter for product rows: photo, name, brand, price, store count and an "add to list" button.
 * The button is hidden when there is no ProductsAdapterListener.
 */
public class ProductsAdapter extends BaseItemsAdapter<RSProducts.RSProduct> {
    public interface ProductsAdapterListener {
        public void onAddToList(RSProducts.RSProduct product);
    }

    private ProductsAdapterListener mListener;

    public ProductsAdapter(Context context, ProductsAdapterListener listener, LoadMoreItemsListener loadMoreListener) {
        // loadMoreListener may be null to turn paging off, independently of the add-button
        // listener.
        super(context, loadMoreListener);

        this.mListener = listener;
    }

    @Override
    public long getItemId(int position) {
        RSProducts.RSProduct product = getItem(position);
        // A position with no item maps to id 0.
        return product == null ? 0 : product.ID;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.product_item, parent, false);
    }

    @Override
    protected void bindView(Context context, int position, View view) {
        // Declared final so the click listener below can capture it.
        final RSProducts.RSProduct product = getItem(position);

        ViewHolder holder = ViewHolder.getFromView(view);
        // Requested on every bind so a recycled row is given this product's photo.
        RSController.getInstance().downloadImage(holder.photoImageView, product.getImageUrl(), false);
        holder.nameTextView.setText(product.Name);
        holder.brandTextView.setText(product.Brand);
        holder.priceTextView.setText(view.getResources().getString(R.string.product_price, product.Price));
        // product.Stores both selects the plural form and is the number shown; for example, 1
        // picks the singular form and 3 the plural.
        holder.storesTextView.setText(view.getResources().getQuantityString(R.plurals.stores_count,
                product.Stores, product.Stores));

        holder.addButton.setVisibility(mListener == null ? View.GONE : View.VISIBLE);
        // Rebound on every bind so the captured product matches the row shown.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again at click time; with no listener, the button is hidden anyway.
                if (mListener != null)
                    mListener.onAddToList(product);
            }
        });
    }

    private static class ViewHolder {
        ImageView photoImageView;
        TextView nameTextView;
        TextView brandTextView;
        TextView priceTextView;
        TextView storesTextView;
        Button addButton;

        public static ViewHolder getFromView(View view) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.photoImageView = (ImageView)view.findViewById(R.id.iv_product_photo);
                holder.nameTextView = (TextView)view.findViewById(R.id.tv_product_name);
                holder.brandTextView = (TextView)view.findViewById(R.id.tv_product_brand);
                holder.priceTextView = (TextView)view.findViewById(R.id.tv_product_price);
                holder.storesTextView = (TextView)view.findViewById(R.id.tv_product_stores);

                holder.addButton = (Button)view.findViewById(R.id.bt_add_to_list);
                // Non-focusable, so a tap elsewhere on the row still reaches onListItemClick.
                holder.addButton.setFocusable(false);

                view.setTag(holder);
            }

            return holder;
        }
    }
}
