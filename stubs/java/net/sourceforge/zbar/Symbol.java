/* Stand-in for ZBar's Java Symbol (not the real library). */
package net.sourceforge.zbar;

/**
 * One decoded barcode.
 */
public class Symbol {

    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
