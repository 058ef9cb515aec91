/*
 * Holds a list of categories, each a tree node whose Children field nests more categories of the
 * same type, together with icon URLs, ordering and product count.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSCategories {

    public static class RSCategory {

        public String BaseIconUrl;
        public List<RSCategory> Children;
        public String ClickIconUrl;
        public int Id;
        public int Market;
        public String Name;
        public int Order;
        public int ProductCount;

    }

    public List<RSCategory> Items;

}
