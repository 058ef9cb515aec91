/*
 * Shows saved lists as rows with name, product count and last edit date. Each row has the same
 * reveal, undo and delete inline menu used for offers. Delete passes the bound list to the
 * listener, and removing it and refreshing are left to that listener. Child views are cached per
 * row in a ViewHolder stored in the view tag.
 */
package it.jalvono.mainapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.model.RSLists;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ListsAdapter extends BaseItemsAdapter<RSLists.RSList> {
    public interface ListsAdapterListener {
        public void onDelete(RSLists.RSList list);
    }

    private ListsAdapterListener mListener;
    /**
     * In SimpleDateFormat, four or more M letters give the full month name, so this prints the
     * day, the full month name in the default locale and a four-digit year.
     */
    private SimpleDateFormat mDateFormat;

    public ListsAdapter(Context context, ListsAdapterListener listener) {
        super(context, null);

        this.mListener = listener;
        this.mDateFormat = new SimpleDateFormat("dd MMMMM yyyy", Locale.getDefault());
    }

    @Override
    public long getItemId(int position) {
        RSLists.RSList list = getItem(position);
        // Rows without an item get id 0.
        return list == null ? 0 : list.ID;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.mylists_item, parent, false);
    }

    @Override
    protected void bindView(Context context, int position, View view) {
        // Declared final so the click listeners below capture the list shown by this bind, not an
        // earlier one.
        final RSLists.RSList list = getItem(position);

        final ViewHolder holder = ViewHolder.getFromView(view);
        holder.nameTextView.setText(list.Name);
        // %d accepts only integral values. The count is followed by a fixed word with no singular
        // form, so a count of 1 also reads as "1 prodotti".
        holder.productsTextView.setText(String.format("%d prodotti", list.Products));
        holder.dateTextView.setText(mDateFormat.format(list.LastEdit));

        // Closed on every bind because rows are recycled, and an open menu would otherwise carry
        // over to another list.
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
                // Ignored when no listener was given; the menu stays open after the callback.
                if (mListener != null)
                    mListener.onDelete(list);
            }
        });
    }

    private static class ViewHolder {
        TextView nameTextView;
        TextView productsTextView;
        TextView dateTextView;

        ImageButton moreButton;

        ViewGroup menuContainer;
        Button deleteButton;
        Button undoButton;

        public static ViewHolder getFromView(View view) {
            ViewHolder holder = (ViewHolder)view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.nameTextView = (TextView)view.findViewById(R.id.tv_lists_name);
                holder.productsTextView = (TextView)view.findViewById(R.id.tv_lists_products_count);
                holder.dateTextView = (TextView)view.findViewById(R.id.tv_lists_date);

                holder.moreButton = (ImageButton)view.findViewById(R.id.ib_more);
                // Non-focusable buttons leave row item clicks working while keeping their own
                // click handling.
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
