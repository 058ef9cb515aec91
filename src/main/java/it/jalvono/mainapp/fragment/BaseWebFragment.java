/*
 * Loads a plain-text document from a URL the subclass supplies, using Ion, and shows it in a
 * scrollable TextView while the WebView in the layout stays hidden. onViewCreated binds the views,
 * then onActivityCreated shows the loading overlay with a spinner and starts the request. When the
 * request completes, the overlay either hides and the text fills the TextView, or comes back
 * showing the error message without a spinner.
 */
package it.jalvono.mainapp.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;

abstract public class BaseWebFragment extends Fragment implements MainActivity.ActionBarTitleConfigurer {

	protected TextView mTextView;
	protected WebView mWebView;
	protected ViewGroup mLoadingView;

	public BaseWebFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_webview, container, false);
		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mLoadingView = (ViewGroup) view.findViewById(R.id.loading_screen);

		mTextView = (TextView) view.findViewById(R.id.text);
		// Lets the TextView scroll long text by touch.
		mTextView.setMovementMethod(new ScrollingMovementMethod());
		mTextView.setVisibility(View.VISIBLE);

		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebView.setVisibility(View.GONE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showLoadingView(getString(R.string.loading_message), true);

		// The request runs asynchronously; the callback uses views assigned in onViewCreated,
		// which runs before onActivityCreated.
		Ion.with(getActivity()).load(getContentUrl()).asString().setCallback(new FutureCallback<String>() {

			@Override
			public void onCompleted(Exception e, String result) {
				hideLoadingView();

				if (e != null) {
					// show the error text in the loading view
					showLoadingView(e.getLocalizedMessage(), false);
				} else {
					mTextView.setText(result);
				}

			}

		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the action bar title from getTitle when hosted by MainActivity.
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).updateActionBarTitle();
	}

	/**
	 * The error state passes showProgress as false, leaving only the message visible.
	 */
	private void showLoadingView(String message, boolean showProgress) {
		((TextView) mLoadingView.findViewById(R.id.tv_loader_message)).setText(message);
		mLoadingView.findViewById(R.id.pb_loader_progressbar).setVisibility(showProgress ? View.VISIBLE : View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
	}

	private void hideLoadingView() {
		mLoadingView.setVisibility(View.GONE);
	}

	abstract public String getContentUrl();

}
