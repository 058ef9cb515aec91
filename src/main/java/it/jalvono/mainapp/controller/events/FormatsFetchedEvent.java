/*
 * Wraps a formats fetch result. The list constructor leaves getError() null and the error
 * constructor leaves getFormats() null, so a null error marks a usable list.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSFormats;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class FormatsFetchedEvent extends RSBaseEvent {
    private List<RSFormats.RSFormat> mFormats;

    public FormatsFetchedEvent(List<RSFormats.RSFormat> formats) {
        mFormats = formats;
    }

    public FormatsFetchedEvent(RSClientError error) {
        super(error);
    }

    public List<RSFormats.RSFormat> getFormats() { return mFormats; }
}
