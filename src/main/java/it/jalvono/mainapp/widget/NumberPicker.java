/*
 * Inflates its layout into itself, keeps the number field and wires both buttons to step. The
 * range set by setRange is held in two fields that step and getCurrent read. Until setRange is
 * called the range is 0 to 0.
 */
package it.jalvono.mainapp.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.jalvono.mainapp.R;

/**
 * Integer picker: a "-" button, an editable number and a "+" button. The buttons keep the value
 * inside the range, but a typed value is returned as it is, so callers check the range themselves.
 */
public class NumberPicker extends LinearLayout {
    private EditText mNumberEditText;
    private int mStartRange;
    private int mEndRange;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        mNumberEditText = (EditText)findViewById(R.id.et_number);
        findViewById(R.id.bt_decrement).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                step(-1);
            }
        });
        findViewById(R.id.bt_increment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                step(1);
            }
        });
    }

    /**
     * Sets the allowed values, both ends included, and shows the start value.
     */
    public void setRange(int start, int end) {
        mStartRange = start;
        mEndRange = end;
        mNumberEditText.setText(String.valueOf(start));
    }

    /**
     * The typed value. An empty or unreadable field gives start - 1, which is outside the range.
     */
    public int getCurrent() {
        try {
            return Integer.parseInt(mNumberEditText.getText().toString());
        } catch (NumberFormatException e) {
            // Because start - 1 is below the range, a caller that checks getCurrent against
            // getStartRange sees an empty field as invalid.
            return mStartRange - 1;
        }
    }

    public int getStartRange() {
        return mStartRange;
    }

    public int getEndRange() {
        return mEndRange;
    }

    private void step(int delta) {
        // Adds delta to the current value and clamps the result into the range. With range 1 to
        // 10, an empty field reads 0, so "+" gives 1, and "-" gives -1, which is clamped to 1. A
        // typed 15 with "-" gives 14, which is clamped to 10.
        int value = Math.max(mStartRange, Math.min(mEndRange, getCurrent() + delta));
        mNumberEditText.setText(String.valueOf(value));
    }
}
