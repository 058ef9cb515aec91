/*
 * Wraps a list of ID-value entries, and toString returns Value so string-based adapters show the
 * label.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSChildrens {

    public static class RSChildren {

        public int ID;
        public String Value;

        @Override
        public String toString() {
            return Value;
        }
    }

    public List<RSChildren> Items;

}
