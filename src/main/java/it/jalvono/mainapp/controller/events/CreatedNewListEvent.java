/*
 * Reports a list creation: the new list id on success, or an RSClientError.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.network.RSClientError;

public class CreatedNewListEvent extends RSBaseEvent {
    /**
     * Stays -1 when the event is built from an error.
     */
    private int mListId = -1;

    public CreatedNewListEvent(int generatedListId) {
        mListId = generatedListId;
    }

    public CreatedNewListEvent(RSClientError error) {
        super(error);
    }

    public int getListId() { return mListId; }
}
