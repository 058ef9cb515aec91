/*
 * Pairs an ID with a list of strings in Value.
 */
package it.jalvono.mainapp.model;

import java.util.List;

public class RSProductStores {

    public int ID;
    public List<String> Value;
}
