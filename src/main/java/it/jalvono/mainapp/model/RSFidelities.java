/*
 * Wraps a list of entries with brand, ID and value. toString joins brand and value, so Brand "A"
 * and Value "B" display as "A - B".
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSFidelities {

    public static class RSFidelity {

        public String Brand;
        public int ID;
        public String Value;

        @Override
        public String toString() {
            return Brand+" - "+Value;
        }
    }

    public List<RSFidelity> Items;

}
