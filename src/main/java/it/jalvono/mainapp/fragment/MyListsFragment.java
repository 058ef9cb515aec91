/*
 * Shows the user's shopping lists, with a header that opens a dialog to create a new list and an
 * adapter callback to delete one. After a create or a delete succeeds, it reloads the whole list
 * with fetchData(0). Its controller registration is added after onDestroyView and removed in
 * onViewCreated and onDestroy. This keeps the fragment registered while its view is gone, so a
 * successful offer removal on the detail screen sets mIsDirty, and the next onStart reloads the
 * lists.
 */
package it.jalvono.mainapp.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.iquii.android.utils.app.fragment.FragmentUtils;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.adapters.ListsAdapter;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.controller.events.CreatedNewListEvent;
import it.jalvono.mainapp.controller.events.ListsFetchedEvent;
import it.jalvono.mainapp.controller.events.RemovedListEvent;
import it.jalvono.mainapp.controller.events.RemovedOfferFromListEvent;
import it.jalvono.mainapp.model.RSLists;
import it.jalvono.mainapp.util.GAUtil;

import java.util.List;

public class MyListsFragment extends BaseListFragment implements ListsAdapter.ListsAdapterListener {
    private ListsAdapter mAdapter;
    /**
     * Set true only by a successful RemovedOfferFromListEvent and cleared by onStart when it
     * reloads.
     */
    private boolean mIsDirty;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Removes the registration added in onDestroyView before the base class sets up the new
        // view.
        RSController.getInstance().unregisterForEvents(this);
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        RSLists.RSList item = mAdapter.getItem(position);
        if (item != null) {
            MyListDetailFragment listDetail = MyListDetailFragment.newInstance(item);
            FragmentUtils.navigateTo(R.id.fragment_container,listDetail,null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Liste");
        // Reloads once per pending change. Several removals made while away still cause a single
        // fetch.
        if (mIsDirty) {
            mIsDirty = false;
            fetchData(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps this fragment receiving controller events while it has no view, until onDestroy.
        RSController.getInstance().registerForEvents(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RSController.getInstance().unregisterForEvents(this);
    }

    @Override
    protected View getTopHeaderView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View topHeaderView = inflater.inflate(R.layout.mylists_detail_header_view,container,false);
        topHeaderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptNewListName();
            }
        });
        return topHeaderView;
    }

    @Override
    protected ListsAdapter getAdapter() {
        if (mAdapter == null) {
            mAdapter = new ListsAdapter(getActivity(),this);
        }
        return mAdapter;
    }

    @Override
    protected void readArguments() {
    }

    @Override
    protected void fetchData(int start) {
        // Empties the adapter first, so stale lists are not shown while loading. Unlike the other
        // screens, the spinner is shown whatever fetchLists returns.
        getAdapter().clear();
        fetchStarted(0,getString(R.string.loading_message),true);
        RSController.getInstance().fetchLists();
    }

    @Override
    public String getTitle() {
        return getString(R.string.jalvono);
    }

    // EVENTS
    @SuppressWarnings("unused")
    public void onEventMainThread(ListsFetchedEvent event) {
        if (event.getError() == null) {
            List<RSLists.RSList> items = event.getLists();
            // false turns off load-more, since every list arrives in this one result.
            getAdapter().setItems(items, false);
            fetchCompleted(0,"Nessuna lista",false);
        }
        else {
            fetchCompleted(0,event.getError().getCause().getMessage(),true);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(CreatedNewListEvent event) {
        hideProgressLoading();
        if (event.getError() == null) {
            GAUtil.sendEvent("List","Create",null,null);
            // Reloads all lists so the new one appears.
            fetchData(0);
        }
        else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RemovedListEvent event) {
        hideProgressLoading();
        if (event.getError() == null) {
            fetchData(0);
        }
        else {
            showErrorDialog(event.getError().getCause().getMessage());
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(RemovedOfferFromListEvent event) {
        // Marks the lists for reload without fetching now; this may arrive while the view is gone.
        if (event.getError() == null) {
            mIsDirty = true;
        }
    }

    @Override
    public void onDelete(RSLists.RSList list) {
        showProgressLoading(getString(R.string.loading_message));
        // Shows progress until RemovedListEvent arrives.
        RSController.getInstance().removeList(list.ID);
    }

    private void promptNewListName() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("Crea nuova lista");

        final EditText input = new EditText(getActivity());
        input.setHint("Nuova lista");
        // Limits the name to 50 characters.
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});
        builder.setView(input);

        builder.setNegativeButton("Crea", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Hides the keyboard before dismissing, then passes the typed text on. Empty text
                // is dropped in createNewList.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                String value = input.getText().toString();
                dialog.dismiss();
                createNewList(value);
            }
        });

        builder.setPositiveButton("Annulla",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                }
        );

        builder.show();
    }

    private void createNewList(String listName) {
        // An empty name does nothing and shows no error. A name of only spaces is not empty and is
        // sent.
        if (!TextUtils.isEmpty(listName)) {
            showProgressLoading(getString(R.string.loading_message));
            RSController.getInstance().createNewList(listName);
        }
    }
}
