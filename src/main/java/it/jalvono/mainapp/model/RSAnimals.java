/*
 * Wraps a list of ID-value entries, and toString returns Value so a list widget can display each
 * entry directly.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSAnimals {

    public static class RSAnimal {

        public int ID;
        public String Value;

        @Override
        public String toString() {
            return Value;
        }
    }

    public List<RSAnimal> Items;

}
