/*
 * Footer view holding one spinner that callers toggle with showLoadingView and hideLoadingView;
 * while the spinner is GONE it takes no layout space.
 */
package it.jalvono.mainapp.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * List footer with a centred spinner, shown while a further page loads. The spinner starts hidden.
 */
public class ListViewFooter extends FrameLayout {
    private ProgressBar mProgressBar;

    public ListViewFooter(Context context) {
        super(context);

        mProgressBar = new ProgressBar(context);
        mProgressBar.setVisibility(GONE);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The 8 dp margin is converted to pixels, so a density of 2.0 gives 16 px on each side;
        // the cast drops any fraction.
        int margin = (int)(8 * getResources().getDisplayMetrics().density);
        params.setMargins(margin, margin, margin, margin);
        addView(mProgressBar, params);
    }

    public void showLoadingView() {
        mProgressBar.setVisibility(VISIBLE);
    }

    public void hideLoadingView() {
        mProgressBar.setVisibility(GONE);
    }
}
