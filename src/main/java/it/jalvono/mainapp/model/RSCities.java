/*
 * Wraps a list of ID-name entries, and toString returns Name so string-based adapters show the
 * name.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSCities {

    public static class RSCity {

        public int ID;
        public String Name;

        @Override
        public String toString() {
            return Name;
        }
    }

    public List<RSCity> Items;

}
