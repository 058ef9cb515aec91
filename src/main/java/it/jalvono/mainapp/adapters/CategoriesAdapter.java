/*
 * Lists categories without paging: it passes no load-more listener, so the base adapter never asks
 * for another page. Each row is bound from the category's icon URL, name and children. A view
 * holder cached in the row's tag lets recycled rows skip the view lookups.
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
import it.jalvono.mainapp.model.RSCategories;

/**
 * Adapter for category rows: icon and name, plus a chevron on rows that have subcategories.
 */
public class CategoriesAdapter extends BaseItemsAdapter<RSCategories.RSCategory> {

    public CategoriesAdapter(Context context) {
        super(context, null);
    }

    @Override
    public long getItemId(int position) {
        RSCategories.RSCategory category = getItem(position);
        // A position with no item maps to id 0.
        return category == null ? 0 : category.Id;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.category_item, parent, false);
    }

    @Override
    protected void bindView(Context context, int position, View view) {
        RSCategories.RSCategory category = getItem(position);

        ViewHolder holder = ViewHolder.getFromView(view);
        // Requested on every bind so a recycled row is given this category's icon.
        RSController.getInstance().downloadImage(holder.iconImageView, category.BaseIconUrl, false);
        holder.nameTextView.setText(category.Name);
        // Same test as CategoriesFragment: only a category with children opens a sub-list.
        boolean hasChildren = category.Children != null && category.Children.size() > 0;
        // INVISIBLE, not GONE, keeps the chevron's space, so the names line up whether or not it
        // shows.
        holder.chevronTextView.setVisibility(hasChildren ? View.VISIBLE : View.INVISIBLE);
    }

    private static class ViewHolder {
        ImageView iconImageView;
        TextView nameTextView;
        TextView chevronTextView;

        public static ViewHolder getFromView(View view) {
            // The tag holds the holder once a row has been bound; a freshly inflated row has none
            // and gets one built here.
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.iconImageView = (ImageView)view.findViewById(R.id.iv_category_icon);
                holder.nameTextView = (TextView)view.findViewById(R.id.tv_category_name);
                holder.chevronTextView = (TextView)view.findViewById(R.id.tv_category_chevron);
                view.setTag(holder);
            }

            return holder;
        }
    }
}
