/*
 * Feeds a SectionedAdapter with two fixed sections. setProducts and setUserPrice each swap in one
 * list and refresh, and the base class calls back for section counts, row counts and views.
 * Section 0 rows are bound from offer details, with the brand logo looked up through RSController;
 * section 1 rows are bound from user prices. One ViewHolder type serves both row layouts, and the
 * price and date views are filled in both sections.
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
import it.jalvono.mainapp.model.RSProductDetails;
import it.jalvono.mainapp.model.RSProductUserPrices;
import it.jalvono.mainapp.model.RSStoreBrands;
import it.jalvono.mainapp.widget.SectionedAdapter;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Two sections for one product. Section 0 holds the offers, one per store brand, and section 1 the
 * prices reported by users. Each section has a title row, shown only when the section has rows, so
 * the adapter is empty until data arrives.
 */
public class ProductDetailAdapter extends SectionedAdapter {
    /**
     * Both lists start empty, so each section has 0 rows until data arrives.
     */
    private List<RSProductDetails.RSProductDetail> mProducts = new ArrayList<RSProductDetails.RSProductDetail>();
    private List<RSProductUserPrices.RSProductUserPrice> mUserPrices = new ArrayList<RSProductUserPrices.RSProductUserPrice>();

    private LayoutInflater mInflater;
    private SimpleDateFormat mDateFormat;
    /**
     * Drops a zero fraction, so a size of 500.0 shows as "500" and 1.5 as "1,5".
     */
    private DecimalFormat mSizeFormat;

    public ProductDetailAdapter(Context context) {
        super(context);

        mInflater = LayoutInflater.from(context);
        // Day, month and four-digit year separated by slashes, in the default locale.
        mDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        mSizeFormat = new DecimalFormat("#.##");
    }

    public void setProducts(List<RSProductDetails.RSProductDetail> products) {
        // The list is kept as passed, not copied; later changes made by the caller show on the
        // next refresh.
        mProducts = products;
        notifyDataSetChanged();
    }

    public void setUserPrice(List<RSProductUserPrices.RSProductUserPrice> userPrices) {
        mUserPrices = userPrices;
        notifyDataSetChanged();
    }

    @Override
    protected int getNumberOfSections() {
        return 2;
    }

    @Override
    protected int getNumberOfRowsInSection(int section) {
        // Any section other than 0 is treated as the user-price section.
        return section == 0 ? mProducts.size() : mUserPrices.size();
    }

    /**
     * An RSProductDetail for section 0 and an RSProductUserPrice for section 1.
     */
    @Override
    public Object getItemInSectionAndRow(int section, int row) {
        // A row outside the list throws IndexOutOfBoundsException, unlike
        // BaseItemsAdapter.getItem, which returns null.
        return section == 0 ? mProducts.get(row) : mUserPrices.get(row);
    }

    @Override
    protected View newSectionView(Context context, int section, ViewGroup parent) {
        return mInflater.inflate(R.layout.product_detail_section_item, parent, false);
    }

    @Override
    protected void bindSectionView(Context context, int section, View view) {
        ((TextView)view.findViewById(R.id.tv_section_title)).setText(section == 0 ? "Offerte nei supermercati" : "Prezzi segnalati dagli utenti");
    }

    @Override
    protected View newRowViewInSection(Context context, int section, int row, ViewGroup parent) {
        // A view inflated here must be rebound only for the same section, because which holder
        // fields are non-null depends on the layout.
        return mInflater.inflate(section == 0 ? R.layout.product_detail_offer_item : R.layout.product_detail_user_price_item, parent, false);
    }

    @Override
    protected void bindRowViewInSection(Context context, int section, int row, View view) {
        ViewHolder holder = ViewHolder.getFromView(view);

        if (section == 0) {
            RSProductDetails.RSProductDetail detail = mProducts.get(row);
            // Stores.ID is a store brand id; the logo is shown only when the brand is known.
            RSStoreBrands.RSStoreBrand brand = RSController.getInstance().getStoreBrand(detail.Stores.ID);
            // Cleared first so a recycled row does not keep the previous brand's logo, either
            // while the new one loads or when the brand is unknown.
            holder.logoImageView.setImageDrawable(null);
            if (brand != null)
                RSController.getInstance().downloadImage(holder.logoImageView, brand.Logo, false);

            holder.priceTextView.setText(view.getResources().getString(R.string.product_price, detail.Price));
            // Example: a SizeQuantity of 500.0 with a SizeLabel of "g" shows as "500 g".
            holder.sizeTextView.setText(mSizeFormat.format(detail.SizeQuantity) + " " + detail.SizeLabel);
            // Two decimals in the default locale; for example, a UnitPrice of 2.5 with a UnitLabel
            // of "kg" shows "2,50 €/kg" in an Italian locale.
            holder.unitPriceTextView.setText(String.format("%.2f €/%s", detail.UnitPrice, detail.UnitLabel));
            holder.dateTextView.setText("Fino al " + mDateFormat.format(detail.DateTo));
        } else {
            RSProductUserPrices.RSProductUserPrice userPrice = mUserPrices.get(row);
            // Only the user name, price and date are set here; the size, unit-price and logo
            // fields are null in this layout and are left alone.
            holder.userNameTextView.setText(userPrice.UserName);
            holder.priceTextView.setText(view.getResources().getString(R.string.product_price, userPrice.Price));
            holder.dateTextView.setText("Rilevato il " + mDateFormat.format(userPrice.DetectedOn));
        }
    }

    /**
     * Serves both row layouts; the views a layout lacks stay null.
     */
    private static class ViewHolder {
        ImageView logoImageView;
        TextView userNameTextView;
        TextView priceTextView;
        TextView sizeTextView;
        TextView unitPriceTextView;
        TextView dateTextView;

        public static ViewHolder getFromView(View view) {
            // Built once per row view. All six lookups run, and those missing from the current
            // layout return null.
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.logoImageView = (ImageView)view.findViewById(R.id.iv_store_logo);
                holder.userNameTextView = (TextView)view.findViewById(R.id.tv_user_name);
                holder.priceTextView = (TextView)view.findViewById(R.id.tv_product_price);
                holder.sizeTextView = (TextView)view.findViewById(R.id.tv_product_size);
                holder.unitPriceTextView = (TextView)view.findViewById(R.id.tv_product_unit_price);
                holder.dateTextView = (TextView)view.findViewById(R.id.tv_price_date);
                view.setTag(holder);
            }

            return holder;
        }
    }
}
