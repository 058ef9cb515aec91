/*
 * Reports adding a product to a list, by list id, or an error.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.network.RSClientError;

public class ProductAddedToListEvent extends RSBaseEvent {
    /**
     * Stays -1 when the event carries an error.
     */
    private int mListId = -1;

    public ProductAddedToListEvent(int listId) {
        mListId = listId;
    }

    public ProductAddedToListEvent(RSClientError error) {
        super(error);
    }

    public int getListId() { return mListId; }
}
