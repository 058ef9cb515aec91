/*
 * Lets list code empty any adapter through one call, whatever its row type.
 */
package it.jalvono.mainapp.adapters;

/**
 * An adapter that can drop all of its rows, so a list can be reloaded from offset 0.
 */
public interface IClearableAdapter {
    public void clear();
}
