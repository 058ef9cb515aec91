/*
 * Wraps a list of provinces with ID, name and slug, and toString returns Name for display.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSProvincies {

    public static class RSProvince {

        public int ID;
        public String Name;
        public String Slug;

        @Override
        public String toString() {
            return Name;
        }
    }

    public List<RSProvince> Items;

}
