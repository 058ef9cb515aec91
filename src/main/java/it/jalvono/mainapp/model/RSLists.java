/*
 * Wraps a list of lists, each with an ID, a name, a last edit date, a product count and a Default
 * flag.
 */
package it.jalvono.mainapp.model;

import java.util.Date;
import java.util.List;

public class RSLists {

    public static class RSList {
        public boolean Default;
        public int ID;
        public Date LastEdit;
        public String Name;
        public int Products;
    }

    public List<RSList> Items;
}
