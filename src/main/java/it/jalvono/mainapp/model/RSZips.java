/*
 * Wraps a list of zip code entries whose toString returns the Zip string.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSZips {

    public static class RSZip {

        public String Zip;

        @Override
        public String toString() {
            return Zip;
        }
    }

    public List<RSZip> Items;

}
