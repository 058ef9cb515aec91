/* Stand-in for ZBar's Java SymbolSet (not the real library). */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The symbols found by one scan.
 */
public class SymbolSet implements Iterable<Symbol> {

    final List<Symbol> symbols = new ArrayList<Symbol>();

    public int size() {
        return symbols.size();
    }

    @Override
    public Iterator<Symbol> iterator() {
        return symbols.iterator();
    }
}
