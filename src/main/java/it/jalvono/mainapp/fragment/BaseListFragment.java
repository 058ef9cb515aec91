/*
 * Serves as the base for list screens that have an optional header, a loading footer and an empty
 * view, and that reload when the user's location changes. Subclasses supply arguments, the header,
 * the adapter and fetchData. onCreate reads arguments before installing the adapter, and
 * onViewCreated calls fetchData(0) only when the adapter is still empty. Between onViewCreated and
 * onDestroyView the fragment is registered with RSController, so location updates clear a
 * clearable adapter and fetch from the start. fetchStarted and fetchCompleted send loading state
 * either to the empty view or to the activity's progress indicator, depending on whether the list
 * already has rows.
 */
package it.jalvono.mainapp.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.iquii.android.utils.app.AlertDialogUtil;
import com.iquii.android.utils.version.VersionUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.adapters.IClearableAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.UserLocationUpdatedEvent;
import it.jalvono.mainapp.widget.ListViewFooter;

public abstract class BaseListFragment extends ListFragment implements MainActivity.ActionBarTitleConfigurer,
		MainActivity.LocationChangedListener {
	private ListViewFooter mFooter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are read before getAdapter runs so that subclass state they fill, such as the
		// category to show, is ready first.
		readArguments();
		setListAdapter(getAdapter());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview, container, false);
		View topHeaderView = getTopHeaderView(inflater, container, savedInstanceState);
		// A null header hides both the header container and its divider; otherwise the header view
		// is placed inside the container.
		if (topHeaderView == null) {
			view.findViewById(R.id.top_header_divider).setVisibility(View.GONE);
			view.findViewById(R.id.top_header_view).setVisibility(View.GONE);
		} else {
			((ViewGroup) view.findViewById(R.id.top_header_view)).addView(topHeaderView);
			view.findViewById(R.id.top_header_divider).setVisibility(View.VISIBLE);
		}

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		brandGlowEffect(getListView().getContext(), getResources().getColor(R.color.orange));
		mFooter = new ListViewFooter(getActivity());
		getListView().addFooterView(mFooter);
		// The footer starts with its loading view hidden; loadMoreStarted shows it.
		loadMoreCompleted();
		// Paired with unregisterForEvents in onDestroyView, so events arrive only while the view
		// exists.
		RSController.getInstance().registerForEvents(this);

		// An adapter that outlived its view, as when returning from the back stack, keeps its rows
		// and is not fetched again.
		if (getAdapter().getCount() == 0) {
			fetchData(0);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).updateActionBarTitle();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		RSController.getInstance().unregisterForEvents(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * An event with a null location is ignored. Otherwise adapters that can be cleared lose their
	 * rows, and data is fetched again from offset 0.
	 */
	public void onEventMainThread(UserLocationUpdatedEvent event) {
		if (event.getUserLocation() != null) {
			if (getAdapter() instanceof IClearableAdapter) {
				((IClearableAdapter) getAdapter()).clear();
			}
			fetchData(0);
		}
	}

	public void loadMoreCompleted() {
		mFooter.hideLoadingView();
	}

	public void loadMoreStarted() {
		mFooter.showLoadingView();
	}

	@Override
	public void onLocationChangedListener() {
		if (getAdapter() instanceof IClearableAdapter) {
			((IClearableAdapter) getAdapter()).clear();
		}
		fetchData(0);
	}

	/**
	 * Tints the platform overscroll glow and edge drawables with the brand color using SRC_IN. If
	 * a drawable cannot be found the lookup throws, the exception is swallowed and the default
	 * glow stays.
	 */
	private void brandGlowEffect(Context context, int brandColor) {
		try {
			// glow
			int glowDrawableId = context.getResources().getIdentifier("overscroll_glow",
					"build/intermediates/exploded-aar/com.android.support/appcompat-v7/21.0.3/res/drawable", "android");
			Drawable androidGlow = context.getResources().getDrawable(glowDrawableId);
			androidGlow.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);
			// edge
			int edgeDrawableId = context.getResources().getIdentifier("overscroll_edge",
					"build/intermediates/exploded-aar/com.android.support/appcompat-v7/21.0.3/res/drawable", "android");
			Drawable androidEdge = context.getResources().getDrawable(edgeDrawableId);
			androidEdge.setColorFilter(brandColor, PorterDuff.Mode.SRC_IN);
		} catch (Exception e) {

		}
	}

	/**
	 * An imageResource of zero hides the image; progressBar shows or hides the spinner under the
	 * message.
	 */
	protected void configEmptyView(int imageResource, String textMessage, boolean progressBar) {
		View emptyView = getListView().getEmptyView();
		if (imageResource == 0) {
			emptyView.findViewById(R.id.iv_loader_image).setVisibility(View.GONE);
		} else {
			emptyView.findViewById(R.id.iv_loader_image).setVisibility(View.VISIBLE);
			((ImageView) emptyView.findViewById(R.id.iv_loader_image)).setImageResource(imageResource);
		}
		((TextView) emptyView.findViewById(R.id.tv_loader_message)).setText(textMessage);
		if (progressBar) {
			emptyView.findViewById(R.id.pb_loader_progressbar).setVisibility(View.VISIBLE);
		} else {
			emptyView.findViewById(R.id.pb_loader_progressbar).setVisibility(View.GONE);
		}
	}

	protected void showErrorDialog(String debugErrorDetail) {
		String errorMessage = getString(R.string.unknown_error_message);
		// The detail is appended on a new line only in debug builds and only when it is non-empty.
		if (!TextUtils.isEmpty(debugErrorDetail) && VersionUtils.DEBUG)
			errorMessage += "\n" + debugErrorDetail;
		AlertDialogUtil.showErrorAlertDialog(getActivity(), errorMessage);
	}

	/**
	 * False once the fragment is detached, so late callbacks skip touching the activity.
	 */
	public boolean isUsable() {
		return getActivity() != null;
	}

	public void showProgressLoading(String message) {
		if (isUsable())
			((MainActivity) getActivity()).showProgressLoading(message);
	}

	public void hideProgressLoading() {
		if (isUsable())
			((MainActivity) getActivity()).hideProgressLoading();
	}

	/**
	 * With no rows the message goes to the empty view; for example, fetchStarted(0, loading text,
	 * true) hides the image and shows a spinner. When rows are already listed, the activity's
	 * progress overlay is used instead so the list stays visible.
	 */
	public void fetchStarted(int imageResource, String message, boolean progress) {
		if (getAdapter() != null && getAdapter().getCount() == 0) {
			configEmptyView(imageResource, message, progress);
		} else {
			showProgressLoading(message);
		}
	}

	public void fetchCompleted(int imageResource, String message, boolean isError) {
		// On error the message is replaced by the generic error text, with the passed detail
		// appended only in debug builds.
		if (isError) {
			String errorMessage = getString(R.string.unknown_error_message);
			if (!TextUtils.isEmpty(message) && VersionUtils.DEBUG)
				errorMessage += "\n" + message;
			message = errorMessage;
		}

		// With no rows the outcome shows in the empty view without a spinner. Otherwise the
		// overlay is hidden and errors appear in a dialog.
		if (getAdapter() != null && getAdapter().getCount() == 0) {
			configEmptyView(imageResource, message, false);
		} else {
			hideProgressLoading();
			if (isError) {
				AlertDialogUtil.showErrorAlertDialog(getActivity(), message);
			}
		}
	}

	/**
	 * Read the fragment arguments
	 */
	protected abstract void readArguments();

	/**
	 * Create the top header view
	 * 
	 * @return null if there is no top View needs to be set
	 */
	protected abstract View getTopHeaderView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * Returns the adapter
	 */
	protected abstract BaseAdapter getAdapter();

	/**
	 * Start fetching data
	 */
	protected abstract void fetchData(int start);

}
