package it.jalvono.mainapp.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.jalvono.mainapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link Spinner} like view but use a dialog, to show items, that supply the
 * "normal" spinner expanded view.
 * 
 * @param <T>
 *        Type.
 */
public class DialogSpinner<T> extends Spinner implements DialogInterface.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {
    /**
     * Called when ok is pressed.
     * 
     * @param <T>
     *        Type
     */
    public interface OnMultiChoiceListener<T> {
        /**
         * When ok button is pressed.
         * 
         * @param spinner
         *        Sender spinner.
         * @param selectedItems
         *        Selected items.
         */
        void onMultiChoiceListener(DialogSpinner<T> spinner, List<T> selectedItems);
    }

    /**
     * Called when an item is chosen.
     * 
     * @param <T>
     *        Type
     */
    public interface OnSingleChoiceListener<T> {
        /**
         * When an item is chosen.
         * 
         * @param spinner
         *        Sender spinner.
         * @param selectedItem
         *        Selected item.
         */
        void onSingleChoiceListener(DialogSpinner<T> spinner, T selectedItem);
    }

    /** Initial items (not selected (e.g. on cancel)). */
    private List<T> mInitialItems = new ArrayList<T>(0);

    /** Selected items. */
    private List<T> mSelectedItems = new ArrayList<T>(0);

    /** Initial selected items index (not selected (e.g. on cancel)). */
    private boolean[] mInitialSelectedItemsIndex;

    /** Selected items index. */
    private boolean[] mSelectedItemsIndex;

    /** Selected item index (single choice), -1 if none. */
    private int mSelectedItemIndex = -1;

    /** Listener for single choice. */
    private OnSingleChoiceListener<T> mOnSingleChoiceListener;

    /** Listener for multi choice. */
    private OnMultiChoiceListener<T> mOnMultiChoiceListener;

    /** Listener for click. */
    private View.OnClickListener mOnClickListener;

    /** Set view is single or multi choice. */
    private boolean mSingleChoice;

    /** Resource id to represents the text, when multiple items are selected. */
    private int mMultiChoiceSelectionTextId;

    /**
     * Instantiates a new dialog spinner.
     * 
     * @param context
     *        the context
     * @param attrs
     *        the attrs
     * @param defStyle
     *        the def style
     */
    public DialogSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Instantiates a new dialog spinner.
     * 
     * @param context
     *        the context
     * @param attrs
     *        the attrs
     */
    public DialogSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Instantiates a new dialog spinner.
     * 
     * @param context
     *        the context
     */
    public DialogSpinner(Context context) {
        // This constructor skips init, so mSingleChoice stays false (multi choice) until
        // setSingleChoice is called.
        super(context);
    }

    /**
     * Inits the spinner.
     * 
     * @param context
     *        Context.
     * @param attrs
     *        Attrs.
     * @param style
     *        Style.
     */
    private void init(Context context, AttributeSet attrs, int style) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DialogSpinner, style, 0);

        // When the single/multi flag is absent, the spinner is single choice.
        mSingleChoice = array.getBoolean(R.styleable.DialogSpinner_dsSingleChoice, true);
        // The plural resource for the multi-selection label. A value of 0 means it was not set,
        // so the bundled default plural is used.
        mMultiChoiceSelectionTextId = array
                .getResourceId(R.styleable.DialogSpinner_dsTextPlurals, 0);
        if (mMultiChoiceSelectionTextId == 0) {
            mMultiChoiceSelectionTextId = R.plurals.multiChoiceSelectionText_default;
        }

        // The TypedArray must be recycled after reading and not used afterwards.
        array.recycle();
    }

    /**
     * Set text of this view depending selection and {@link #mSingleChoice} and
     * {@link #mMultiChoiceSelectionTextId}.
     */
    private void setTextBySelection() {
        CharSequence text = "";
        int numSelectedItems = 0;

        if (mSingleChoice) {
            if (mSelectedItemIndex != -1) {
                // mSelectedItemIndex indexes the full item list, not the selection.
                text = mInitialItems.get(mSelectedItemIndex).toString();
            }

            numSelectedItems = 1;
        } else {
            // Only the last item's text survives the loop. It is shown only when exactly one item
            // is selected.
            for (int i = 0; i < mSelectedItems.size(); i++) {
                text = mSelectedItems.get(i).toString();
                numSelectedItems++;
            }
        }

        // Any count other than one, zero included, shows the plural text. For example, three
        // selected items give the quantity string for 3. In single-choice mode the count is always
        // 1, so the chosen item's text is shown, or an empty string when nothing is chosen.
        if (numSelectedItems != 1) {
            text = getContext().getResources().getQuantityString(mMultiChoiceSelectionTextId,
                    numSelectedItems, numSelectedItems);
        }

        setText(text);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    public void onClick(DialogInterface dialog, int which) {
        // Reset all selection and select only the current one.
        for (int i = 0; i < mInitialSelectedItemsIndex.length; i++) {
            mInitialSelectedItemsIndex[i] = false;
        }
        // In single-choice mode a row click confirms at once, because no OK button is added.
        mInitialSelectedItemsIndex[which] = true;
        mSelectedItemIndex = which;

        onOk(dialog);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.DialogInterface.OnMultiChoiceClickListener#onClick(android
     * .content.DialogInterface, int, boolean)
     */
    public void onClick(DialogInterface dialog, int position, boolean value) {
        // position is a valid index into mInitialItems because the dialog rows are built from that
        // list in the same order.
        T item = mInitialItems.get(position);
        if (value) {
            // Add item to selection.
            mSelectedItemsIndex[position] = true;
            mSelectedItems.add(item);
        } else {
            // Remove item from selection.
            mSelectedItemsIndex[position] = false;
            // remove(Object) drops only the first equal element, so duplicate equal items share
            // one removal.
            mSelectedItems.remove(item);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.DialogInterface.OnCancelListener#onCancel(android.content
     * .DialogInterface)
     */
    public void onCancel(DialogInterface dialog) {
        // Before setItems is called there is no saved state, and nothing is restored.
        if (mInitialSelectedItemsIndex != null) {
            // Restore initial selected items index, and the selected items with it.
            mSelectedItemsIndex = mInitialSelectedItemsIndex.clone();
            mSelectedItems = new ArrayList<T>(mSelectedItemsIndex.length);
            for (int i = 0; i < mSelectedItemsIndex.length; i++) {
                if (mSelectedItemsIndex[i]) {
                    mSelectedItems.add(mInitialItems.get(i));
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see android.widget.Spinner#performClick()
     */
    @Override
    public boolean performClick() {
        // The listener runs before the rows are read, so it can still replace the items via
        // setItems.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(this);
        }

        // Rows are labelled by each item's toString in list order, so dialog positions match list
        // indices.
        String[] items = new String[mInitialItems.size()];
        for (int i = 0; i < mInitialItems.size(); i++) {
            items[i] = mInitialItems.get(i).toString();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        if (mSingleChoice) {
            // An index of -1 shows no row checked.
            builder.setSingleChoiceItems(items, mSelectedItemIndex, this);
        } else {
            builder.setMultiChoiceItems(items, mSelectedItemsIndex, this);
        }
        // Only multi choice needs an OK button, since a single-choice click already confirms
        // through onClick.
        if (!mSingleChoice) {
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    onOk(dialog);
                }
            });
        }
        builder.setTitle(getPrompt());
        // Back or an outside touch cancels the dialog and restores the last confirmed flags.
        builder.setOnCancelListener(this);
        builder.show();

        // The click is reported as handled, and the stock spinner popup is never opened.
        return true;
    }

    /**
     * Called when pressed ok.
     * 
     * @param dialog
     *        Dialog.
     */
    public void onOk(DialogInterface dialog) {
        // The confirmed flags become the baseline that a later cancel restores.
        if (mSelectedItemsIndex != null) {
            // Set initial selected items index.
            mInitialSelectedItemsIndex = mSelectedItemsIndex.clone();
        }

        if (mSingleChoice) {
            if (mOnSingleChoiceListener != null) {
                // Performs single choice listener.
                mOnSingleChoiceListener.onSingleChoiceListener(this, mInitialItems.get(mSelectedItemIndex));
            }
        } else {
            if (mOnMultiChoiceListener != null) {
                // Performs multi choice listener.
                mOnMultiChoiceListener.onMultiChoiceListener(this, mSelectedItems);
            }
        }

        // The label is refreshed after the listeners have run.
        setTextBySelection();

        dialog.dismiss();
    }

    /**
     * Set items.
     * 
     * @param items
     *        Items.
     * @param selectedItems
     *        Selected items.
     * @param updateText
     *        Whether to update the text by the selection.
     */
    public void setItems(List<T> items, boolean[] selectedItems, boolean updateText) {
        if (items == null) {
            mInitialItems = new ArrayList<T>(0);
        } else {
            // The list is kept by reference, so later changes made by the caller appear in the
            // next dialog.
            mInitialItems = items;
        }
        if (selectedItems == null) {
            mInitialSelectedItemsIndex = new boolean[mInitialItems.size()];
            mSelectedItemsIndex = new boolean[mInitialItems.size()];
        } else {
            // The flags are cloned, so dialog clicks never change the caller's array.
            mInitialSelectedItemsIndex = selectedItems.clone();
            mSelectedItemsIndex = selectedItems.clone();
        }

        // In single-choice mode only the first flagged index is taken, and later flags are
        // ignored.
        mSelectedItems = new ArrayList<T>(mInitialSelectedItemsIndex.length);
        mSelectedItemIndex = -1;
        for (int i = 0; i < mInitialSelectedItemsIndex.length; i++) {
            if (mInitialSelectedItemsIndex[i]) {
                if (mSingleChoice) {
                    mSelectedItemIndex = i;
                    break;
                } else {
                    mSelectedItems.add(mInitialItems.get(i));
                }
            }
        }

        if (updateText) {
            setTextBySelection();
        }
    }

    /**
     * Set items.
     * 
     * @param items
     *        Items.
     * @param selectedItems
     *        Selected items.
     */
    @SuppressWarnings("unchecked")
    public void setItems(CharSequence[] items, boolean[] selectedItems) {
        setItems((List<T>) Arrays.asList(items), selectedItems, true);
    }

    /**
     * Sets the on single choice listener.
     * 
     * @param onSingleChoiceListener
     *        On single choice listener. .
     */
    public void setOnSingleChoiceListener(OnSingleChoiceListener<T> onSingleChoiceListener) {
        mOnSingleChoiceListener = onSingleChoiceListener;
    }

    /**
     * Gets the on single choice listener.
     * 
     * @return The on single choice listener.
     */
    public OnSingleChoiceListener<T> getOnSingleChoiceListener() {
        return mOnSingleChoiceListener;
    }

    /**
     * Sets the MultiChoice listener for callbacks results.
     * 
     * @param listener
     *        Listener.
     */
    public void setOnMultiChoiceListener(OnMultiChoiceListener<T> listener) {
        mOnMultiChoiceListener = listener;
    }

    /**
     * Gets the multi-choice listener.
     * 
     * @return The listener.
     */
    public OnMultiChoiceListener<T> getOnMultiChoiceListener() {
        return mOnMultiChoiceListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.Spinner#setOnClickListener(android.view.View.OnClickListener
     * )
     */
    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    /**
     * Gets the single choice.
     * 
     * @return Single choice.
     */
    public boolean getSingleChoice() {
        return mSingleChoice;
    }

    /**
     * Sets the single choice.
     * 
     * @param singleChoice
     *        Single choice.
     */
    public void setSingleChoice(boolean singleChoice) {
        mSingleChoice = singleChoice;
    }

    /**
     * Sets the text
     * 
     * @param text
     *        Text.
     */
    public void setText(CharSequence text) {
        // The spinner shows only this text, through a one-row adapter that is replaced on every
        // call.
        ArrayAdapter<CharSequence> arrayAdapter = new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_spinner_item, new CharSequence[] { text });
        setAdapter(arrayAdapter);
    }

}
