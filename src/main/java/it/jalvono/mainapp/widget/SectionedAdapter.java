/*
 * Maps list positions to sections and rows; subclasses supply the counts, items and view makers
 * through the abstract methods. Every position lookup walks the sections from the first,
 * subtracting each non-empty section's length (its rows plus its section view) until the position
 * falls inside one. getItem, getItemViewType and getView are all built on these lookups, so each
 * costs a pass over the sections.
 */
package it.jalvono.mainapp.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter whose positions are split into sections. Each section that has rows shows a section view
 * followed by its rows; a section with no rows shows nothing. View type 0 is the section view and
 * type 1 + section the rows of that section, so the number of sections must not change.
 */
public abstract class SectionedAdapter extends BaseAdapter {
    private Context mContext;

    public SectionedAdapter(Context context) {
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    protected abstract int getNumberOfSections();

    protected abstract int getNumberOfRowsInSection(int section);

    public abstract Object getItemInSectionAndRow(int section, int row);

    protected abstract View newSectionView(Context context, int section, ViewGroup parent);

    protected abstract void bindSectionView(Context context, int section, View view);

    protected abstract View newRowViewInSection(Context context, int section, int row, ViewGroup parent);

    protected abstract void bindRowViewInSection(Context context, int section, int row, View view);

    @Override
    public int getCount() {
        int count = 0;
        // Example: rows per section of 2, 0 and 3 give 3 + 0 + 4 = 7 positions; the empty section
        // adds nothing.
        for (int section = 0; section < getNumberOfSections(); section++) {
            int rows = getNumberOfRowsInSection(section);
            if (rows > 0)
                count += rows + 1;
        }
        return count;
    }

    /**
     * Returns -1 for a position past the last row.
     */
    public int getSectionForPosition(int position) {
        for (int section = 0; section < getNumberOfSections(); section++) {
            int rows = getNumberOfRowsInSection(section);
            if (rows > 0) {
                // Within a section, position 0 is its section view and positions 1 to rows are its
                // rows. With rows 2, 0, 3, position 4 is past the first section (4 > 2) and
                // becomes 4 - 3 = 1. The empty section is skipped, and the position lands in
                // section 2.
                if (position <= rows)
                    return section;
                position -= rows + 1;
            }
        }
        return -1;
    }

    /**
     * Returns the row within its section, or -1 for a section view and for a position past the
     * last row.
     */
    public int getRowForPosition(int position) {
        for (int section = 0; section < getNumberOfSections(); section++) {
            int rows = getNumberOfRowsInSection(section);
            if (rows > 0) {
                // Position 0 of a section gives -1, the section view. With rows 2, 0, 3, position
                // 3 reduces to 0 in section 2 and gives -1, while position 4 gives row 0.
                if (position <= rows)
                    return position - 1;
                position -= rows + 1;
            }
        }
        return -1;
    }

    /**
     * The item of a row, or null for a section view.
     */
    @Override
    public Object getItem(int position) {
        int row = getRowForPosition(position);
        return row < 0 ? null : getItemInSectionAndRow(getSectionForPosition(position), row);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows are added or removed above it.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1 + getNumberOfSections();
    }

    @Override
    public int getItemViewType(int position) {
        // Section views share type 0 while rows get one type per section, so a recycled view
        // passed to getView was made by the same section's row maker or by newSectionView.
        return getRowForPosition(position) < 0 ? 0 : 1 + getSectionForPosition(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int section = getSectionForPosition(position);
        int row = getRowForPosition(position);
        View view = convertView;
        // convertView is reused without any check; the view type above is what guarantees it is
        // the right kind of view.
        if (row < 0) {
            if (view == null)
                view = newSectionView(mContext, section, parent);
            bindSectionView(mContext, section, view);
        } else {
            if (view == null)
                view = newRowViewInSection(mContext, section, row, parent);
            bindRowViewInSection(mContext, section, row, view);
        }
        return view;
    }
}
