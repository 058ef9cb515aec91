/*
 * Extends the product fields with offer data: offer and format ids, quantity, note, and a size
 * label with a float quantity.
 */
package it.jalvono.mainapp.model;

public class RSOffer extends RSProducts.RSProduct {

    public int FormatId;
    public int Note;
    public int OfferId;

    public int Original;
    public int Quantity;
    public String SizeLabel;
    public float SizeQuantity;
}
