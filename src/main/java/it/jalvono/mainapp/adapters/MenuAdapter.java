/*
 * Builds a five-section navigation menu: a user row on top and four groups that expand like an
 * accordion. Only one group can be open at a time. The single field mSelectedSection drives both
 * how many rows each section reports and how each header arrow is drawn. setSelectSection
 * therefore updates it and triggers a full refresh. Every row uses one layout, and
 * bindRowViewInSection resets it before filling in the label, icon and colours for its section and
 * row.
 */
package it.jalvono.mainapp.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.network.RSSession;
import it.jalvono.mainapp.widget.SectionedAdapter;

public class MenuAdapter extends SectionedAdapter {
    /**
     * Index of the expanded section, or -1 when none is open. It starts at 1, so the first group
     * is open when the menu first appears.
     */
    private int mSelectedSection = 1;

    private LayoutInflater mInflater;

    public MenuAdapter(Context context) {
        super(context);

        mInflater = LayoutInflater.from(context);
    }

    /**
     * Works as a toggle. Passing the open section closes it, and passing another opens it; the old
     * one closes at the same time because only one index is stored. Example: starting from 1,
     * passing 1 gives -1, then passing 3 gives 3.
     */
    public void setSelectSection(int selectedSection) {
        if (mSelectedSection == selectedSection) {
            mSelectedSection = -1;
        } else {
            mSelectedSection = selectedSection;
        }

        // Row counts depend on the selection, so the list must recount and rebind, or the previous
        // expansion would stay on screen.
        notifyDataSetChanged();
    }

    public int getSelectedSection() {
        return mSelectedSection;
    }

    @Override
    protected int getNumberOfSections() {
        // Must agree with the section branches 0 to 4 in getNumberOfRowsInSection and
        // bindRowViewInSection.
        return 5;
    }

    @Override
    protected int getNumberOfRowsInSection(int section) {
        // collapsed sections show only their header row
        if (section == 0)
            return 1;
        else if (section == 1) {
            // Expanded counts include the header row, so section 1 has rows 0 to 5, matching its
            // bind branches. Example: with section 2 selected, the sections report 1, 1, 5, 1 and
            // 1 rows, 9 in total.
            if (mSelectedSection == section)
                return 6;

            return 1;
        } else if (section == 2) {
            if (mSelectedSection == section)
                return 5;

            return 1;
        } else if (section == 3) {
            if (mSelectedSection == section)
                return 3;

            return 1;
        } else if (section == 4) {
            if (mSelectedSection == section)
                return 5;

            return 1;
        }

        // Any section index outside 0 to 4 gets no rows.
        return 0;
    }

    @Override
    public Object getItemInSectionAndRow(int section, int row) {
        // Every position returns null, since menu rows carry no data object; callers have to tell
        // entries apart by section and row.
        return null;
    }

    @Override
    protected View newSectionView(Context context, int section, ViewGroup parent) {
        return mInflater.inflate(R.layout.menu_section_item, parent, false);
    }

    @Override
    protected void bindSectionView(Context context, int section, View view) {
    }

    @Override
    protected View newRowViewInSection(Context context, int section, int row, ViewGroup parent) {
        return mInflater.inflate(R.layout.menu_row_item, parent, false);
    }

    @Override
    protected void bindRowViewInSection(Context context, int section, int row, View view) {
        ViewGroup rowContainer = (ViewGroup)view.findViewById(R.id.row_container);
        TextView titleTextView = (TextView)view.findViewById(R.id.tv_menu_item_title);
        ImageView iconImageView = (ImageView)view.findViewById(R.id.iv_icon);
        ImageView arrowImageView = (ImageView)view.findViewById(R.id.iv_arrow);
        View dividerView = view.findViewById(R.id.menu_item_divider);

        // All rows share one layout and are recycled across sections, so everything a branch below
        // may change is reset first. Without this, a hidden icon or rotated arrow from a header
        // row could leak into an entry row.
        dividerView.setVisibility(View.VISIBLE);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(null);
        titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_selector));
        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setImageBitmap(null);

        arrowImageView.setVisibility(View.GONE);
        arrowImageView.setImageResource(R.drawable.ic_freccia_down);
        // An identity matrix clears any 180-degree rotation left by an expanded header that
        // previously used this view.
        arrowImageView.setImageMatrix(new Matrix());

        rowContainer.setBackgroundResource(R.drawable.menu_row_item_background);

        if (section == 0) {
            dividerView.setVisibility(View.GONE);

            titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_user_selector));
            iconImageView.setImageResource(R.drawable.ic_profilo_default);

            // Only a logged-in user gets a name and photo; otherwise the row keeps an empty title
            // and the default profile icon.
            if (RSSession.getCurrentSession().getUser() != null) {
                titleTextView.setText(RSSession.getCurrentSession().getUser().Name);

                int borderColor = getContext().getResources().getColor(R.color.orange);
                // The border is 4 density-independent pixels rounded up to whole pixels, using the
                // system display metrics. At density 1.5 that gives 6 px, and at 2.625 it gives
                // ceil(10.5) = 11 px.
                int borderWidth = (int)Math.ceil(4 * Resources.getSystem().getDisplayMetrics().density);
                RSController.getInstance().downloadCircleImage(iconImageView, RSSession.getCurrentSession().getUserProfile().PhotoUrl, borderWidth, borderColor, true);
            }

            rowContainer.setBackgroundResource(R.drawable.menu_row_user_item_background);
        }

        else if (section == 1) {
            // Row 0 is the group header: a title and an arrow, with no icon. When the group is
            // expanded, the down arrow is flipped.
            if (row == 0) {
                titleTextView.setText("Alimentari");
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_alimentari_selector));

                iconImageView.setVisibility(View.GONE);

                arrowImageView.setVisibility(View.VISIBLE);
                if (mSelectedSection == section) {
                    Matrix matrix = new Matrix();
                    // Rotating about the drawable's intrinsic centre turns the down arrow in place
                    // so it points up.
                    matrix.postRotate(180, arrowImageView.getDrawable().getIntrinsicWidth() / 2,  arrowImageView.getDrawable().getIntrinsicHeight() / 2);
                    arrowImageView.setImageMatrix(matrix);
                }
            }

            else if (row == 1) {
                // Entry rows in this group use the group's colour selector, which replaces the
                // default one set above.
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_alimentari_selector));

                titleTextView.setText("Categorie");
                iconImageView.setImageResource(R.drawable.ic_categorie_alimentari);
            } else if (row == 2) {
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_alimentari_selector));

                titleTextView.setText("Volantini");
                iconImageView.setImageResource(R.drawable.ic_volantini_alimentari);
            } else if (row == 3) {
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_alimentari_selector));

                titleTextView.setText("Supermercati");
                iconImageView.setImageResource(R.drawable.ic_supermercati_alimentari);
            } else if (row == 4) {
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_alimentari_selector));

                titleTextView.setText("Offerte");
                iconImageView.setImageResource(R.drawable.ic_offerte_alimentari);
            } else if (row == 5) {
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_alimentari_selector));

                titleTextView.setText("Buoni pasto");
                iconImageView.setImageResource(R.drawable.ic_buoni_pasto);
            }
        }

        else if (section == 2) {
            // Same header layout as group 1, with the electronics colour selector.
            if (row == 0) {
                titleTextView.setText("Elettronica");
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_elettronica_selector));

                iconImageView.setVisibility(View.GONE);

                arrowImageView.setVisibility(View.VISIBLE);
                if (mSelectedSection == section) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180, arrowImageView.getDrawable().getIntrinsicWidth() / 2,  arrowImageView.getDrawable().getIntrinsicHeight() / 2);
                    arrowImageView.setImageMatrix(matrix);
                }
            }

            else if (row == 1) {
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_elettronica_selector));

                titleTextView.setText("Categorie");
                iconImageView.setImageResource(R.drawable.ic_categorie_elettronica);
            } else if (row == 2) {
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_elettronica_selector));

                titleTextView.setText("Volantini");
                iconImageView.setImageResource(R.drawable.ic_volantini_elettronica);
            } else if (row == 3) {
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_elettronica_selector));

                titleTextView.setText("Supermercati");
                iconImageView.setImageResource(R.drawable.ic_supermercati_elettronica);
            } else if (row == 4) {
                titleTextView.setTextColor(context.getResources().getColorStateList(R.color.menu_text_elettronica_selector));

                titleTextView.setText("Offerte");
                iconImageView.setImageResource(R.drawable.ic_offerte_elettronica);
            }
        }

        else if (section == 3) {
            // Groups 3 and 4 set no text colour, so their rows keep menu_text_selector from the
            // reset above.
            if (row == 0) {
                titleTextView.setText("Area Personale");

                iconImageView.setVisibility(View.GONE);

                arrowImageView.setVisibility(View.VISIBLE);
                if (mSelectedSection == section) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180, arrowImageView.getDrawable().getIntrinsicWidth() / 2,  arrowImageView.getDrawable().getIntrinsicHeight() / 2);
                    arrowImageView.setImageMatrix(matrix);
                }
            } else if (row == 1) {
                titleTextView.setText("Profilo");
                iconImageView.setImageResource(R.drawable.ic_profilo);
            } else if (row == 2) {
                titleTextView.setText("Liste");
                iconImageView.setImageResource(R.drawable.ic_liste);
            }
        }

        else if (section == 4) {
            if (row == 0) {
                titleTextView.setText("Informazioni");

                iconImageView.setVisibility(View.GONE);

                arrowImageView.setVisibility(View.VISIBLE);
                if (mSelectedSection == section) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(180, arrowImageView.getDrawable().getIntrinsicWidth() / 2,  arrowImageView.getDrawable().getIntrinsicHeight() / 2);
                    arrowImageView.setImageMatrix(matrix);
                }
            } else if (row == 1) {
                titleTextView.setText("Info");
                iconImageView.setImageResource(R.drawable.ic_info);
            } else if (row == 2) {
                titleTextView.setText("Termini e Condizioni");
                iconImageView.setImageResource(R.drawable.ic_termini);
            } else if (row == 3) {
                titleTextView.setText("Privacy");
                iconImageView.setImageResource(R.drawable.ic_privacy);
            } else if (row == 4) {
                // Only the label and icon are set here; nothing in this adapter carries out a
                // logout.
                titleTextView.setText("Log out");
                iconImageView.setImageResource(R.drawable.ic_logout);
            }
        }
    }
}
