package it.jalvono.mainapp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * BaseItemsAdapter's paging rule: showing the last row asks for the next page once, from the
 * number of items held, and never after a short page.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseItemsAdapterTest {

    @Test
    public void asksOncePerPageEndAndNotAfterShortPage() {
        final List<Integer> asked = new ArrayList<Integer>();
        BaseItemsAdapter<Integer> adapter = new BaseItemsAdapter<Integer>(RuntimeEnvironment.getApplication(), asked::add) {
            @Override
            protected View newView(Context context, int position, ViewGroup parent) {
                return new View(context);
            }

            @Override
            protected void bindView(Context context, int position, View view) {
            }
        };
        adapter.setItems(Collections.nCopies(10, 0), true);
        adapter.getView(8, null, null);
        adapter.getView(9, null, null);
        adapter.getView(9, null, null);
        assertEquals(Arrays.asList(10), asked);
        adapter.addItems(Collections.nCopies(10, 0), true);
        adapter.getView(19, null, null);
        adapter.getView(19, null, null);
        adapter.addItems(Collections.nCopies(4, 0), false);
        adapter.getView(23, null, null);
        assertEquals(Arrays.asList(10, 20), asked);
    }
}
