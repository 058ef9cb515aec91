/*
 * Delivers one list's RSListDetail, or the error that stopped the fetch. getList() returns null
 * when the error constructor was used.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSListDetail;
import it.jalvono.mainapp.network.RSClientError;

public class ListFetchedEvent extends RSBaseEvent {
    private RSListDetail mList;

    public ListFetchedEvent(RSClientError error) {
        super(error);
    }

    public ListFetchedEvent(RSListDetail list) {
        mList = list;
    }

    public RSListDetail getList() { return mList; }
}
