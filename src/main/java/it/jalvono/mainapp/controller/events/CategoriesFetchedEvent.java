/*
 * Carries the outcome of a categories fetch: either the RSCategory list with a null error, or an
 * RSClientError with a null list.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSCategories;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class CategoriesFetchedEvent extends RSBaseEvent {
    private List<RSCategories.RSCategory> mCategories;

    public CategoriesFetchedEvent(RSClientError error) {
        super(error);
    }

    public CategoriesFetchedEvent(List<RSCategories.RSCategory> categories) {
        mCategories = categories;
    }

    public List<RSCategories.RSCategory> getCategories() { return mCategories; }
}
