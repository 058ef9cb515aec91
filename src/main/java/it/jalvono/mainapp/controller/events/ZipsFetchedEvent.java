/*
 * Reports a zip fetch either as a failure passed to the base class or as the fetched list. On the
 * failure path getZips returns null.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSZips;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ZipsFetchedEvent extends RSBaseEvent {

    private List<RSZips.RSZip> mZips;

    public ZipsFetchedEvent(RSClientError clientError) {
        super(clientError);
    }

    public ZipsFetchedEvent(List<RSZips.RSZip> zips) {
        mZips = zips;
    }

    public List<RSZips.RSZip> getZips() {
        return mZips;
    }
}
