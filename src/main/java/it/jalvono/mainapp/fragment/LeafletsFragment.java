/*
 * Lists the leaflets of one market and opens LeafletDetailFragment for a tapped leaflet. The
 * market number comes from the arguments. Each fetch asks the controller for all leaflets of that
 * market in one call, and LeafletsFetchedEvent replaces the adapter contents with no load-more.
 */
package it.jalvono.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.LeafletsAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.LeafletsFetchedEvent;
import it.jalvono.mainapp.model.RSLeaflets;
import it.jalvono.mainapp.util.GAUtil;

import java.util.List;

public class  LeafletsFragment extends BaseListFragment {
    /**
     * Bundle key for the market number read in readArguments.
     */
    public static final String EXTRA_MARKET = LeafletsFragment.class.getPackage() + ".market";

    /**
     * Stays 0 when there is no arguments Bundle at all. It becomes 1 when the Bundle lacks the
     * key.
     */
    private int mMarket;
    private LeafletsAdapter mAdapter;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        RSLeaflets.RSLeaflet item = mAdapter.getItem(position);
        if (item != null) {
            LeafletDetailFragment ld = LeafletDetailFragment.newInstance(item);
            FragmentUtils.navigateTo(R.id.fragment_container, ld, null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Volantini");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }

    @Override
    protected View getTopHeaderView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // This screen has no header above the list.
        return null;
    }

    @Override
    protected LeafletsAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new LeafletsAdapter(getActivity());
        }
        return mAdapter;
    }

    @Override
    protected void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            mMarket = args.getInt(EXTRA_MARKET, 1);
        }
    }

    @Override
    protected void fetchData(int start) {
        // start is not used because leaflets are not paged. The spinner appears only when the
        // controller accepts the request.
        if (RSController.getInstance().fetchLeaflets(mMarket)) {
            fetchStarted(0,getString(R.string.loading_message),true);
        }
    }

    @Override
    public String getTitle() {
        return "Volantini";
    }

    // EVENTS

    @SuppressWarnings("unused")
    public void onEventMainThread(LeafletsFetchedEvent event) {
        if (event.getError() == null) {
            List<RSLeaflets.RSLeaflet> items = event.getLeaflets();
            // false turns off load-more, since every leaflet arrives in this one result.
            getAdapter().setItems(items,false);
            fetchCompleted(0,"Nessun volantino",false);
        }
        else {
            fetchCompleted(0,event.getError().getCause().getMessage(),true);
        }
    }
}
