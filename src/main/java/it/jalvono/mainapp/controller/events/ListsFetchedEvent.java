/*
 * Carries the fetched lists or the RSClientError of the failed call. Whichever constructor is used
 * leaves the other value null.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSLists;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ListsFetchedEvent extends RSBaseEvent {
    private List<RSLists.RSList> mLists;

    public ListsFetchedEvent(RSClientError error) {
        super(error);
    }

    public ListsFetchedEvent(List<RSLists.RSList> lists) {
        mLists = lists;
    }

    public List<RSLists.RSList> getLists() { return mLists; }
}
