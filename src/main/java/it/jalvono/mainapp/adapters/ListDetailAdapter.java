/*
 * Shows offers as rows with photo, name, formatted price and brand, plus an inline menu that the
 * "more" button reveals and the undo button hides. The delete button in that menu hands the row's
 * offer to the listener given at construction. The adapter itself does not remove the offer or
 * change its own data. Child views are cached in a ViewHolder stored in each row's tag, so
 * recycled rows avoid repeated lookups.
 */
package it.jalvono.mainapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.model.RSOffer;

public class ListDetailAdapter extends BaseItemsAdapter<RSOffer> {
    public interface ListDetailAdapterListener {
        public void onDelete(RSOffer offer);
    }

    /**
     * May be null, in which case delete clicks do nothing.
     */
    private ListDetailAdapterListener mListener;

    public ListDetailAdapter(Context context, ListDetailAdapterListener listener) {
        super(context, null);

        this.mListener = listener;
    }

    @Override
    public long getItemId(int position) {
        RSOffer offer = getItem(position);
        // Rows without an item get id 0.
        return offer == null ? 0 : offer.ID;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.offer_item, parent, false);
    }

    @Override
    protected void bindView(Context context, int position, View view) {
        // Declared final so the click listeners below can capture it. Each bind installs new
        // listeners, so a recycled row always reports the offer it currently shows.
        final RSOffer offer = getItem(position);

        final ViewHolder holder = ViewHolder.getFromView(view);
        RSController.getInstance().downloadImage(holder.photoImageView, offer.getImageUrl(), false);
        holder.nameTextView.setText(offer.Name);
        // The price is passed as the format argument of the product_price string resource.
        holder.priceTextView.setText(view.getResources().getString(R.string.product_price, offer.Price));
        holder.brandTextView.setText(offer.Brand);

        // Rows are recycled, so the menu is closed on every bind; otherwise a menu opened on one
        // offer would reappear on the row reused for another.
        holder.menuContainer.setVisibility(View.GONE);
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.menuContainer.setVisibility(View.VISIBLE);
            }
        });

        holder.undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                holder.menuContainer.setVisibility(View.GONE);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete does not close the menu itself; it only forwards the offer captured when
                // this row was bound.
                if (mListener != null)
                    mListener.onDelete(offer);
            }
        });
    }

    private static class ViewHolder {
        ImageView photoImageView;
        TextView nameTextView;
        TextView priceTextView;
        TextView brandTextView;

        ImageButton moreButton;

        ViewGroup menuContainer;
        Button deleteButton;
        Button undoButton;

        public static ViewHolder getFromView(View view) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.photoImageView = (ImageView)view.findViewById(R.id.iv_product_photo);
                holder.nameTextView = (TextView)view.findViewById(R.id.tv_product_name);
                holder.priceTextView = (TextView)view.findViewById(R.id.tv_product_price);
                holder.brandTextView = (TextView)view.findViewById(R.id.tv_product_brand);

                holder.moreButton = (ImageButton)view.findViewById(R.id.ib_more);
                // A focusable button inside a list row takes focus from the row and blocks row
                // item clicks. Turning focus off keeps the row clickable while the buttons still
                // receive their own clicks.
                holder.moreButton.setFocusable(false);

                holder.menuContainer = (ViewGroup)view.findViewById(R.id.menu_container);
                holder.deleteButton = (Button)view.findViewById(R.id.bt_delete);
                holder.deleteButton.setFocusable(false);

                holder.undoButton = (Button)view.findViewById(R.id.bt_undo);
                holder.undoButton.setFocusable(false);

                view.setTag(holder);
            }

            return holder;
        }
    }
}
