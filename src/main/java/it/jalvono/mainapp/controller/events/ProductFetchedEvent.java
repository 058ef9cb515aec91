/*
 * Carries two lists from a product fetch, a list of RSProductDetail and a list of
 * RSProductUserPrice, or an RSClientError instead.
 */
package it.jalvono.mainapp.controller.events;

import it.jalvono.mainapp.model.RSProductDetails;
import it.jalvono.mainapp.model.RSProductUserPrices;
import it.jalvono.mainapp.network.RSClientError;

import java.util.List;

public class ProductFetchedEvent extends RSBaseEvent{
    private List<RSProductDetails.RSProductDetail> mProductDetails;
    private List<RSProductUserPrices.RSProductUserPrice> mUsersPrice;

    /**
     * The two lists are stored exactly as given and are not checked against each other.
     */
    public ProductFetchedEvent(List<RSProductDetails.RSProductDetail> productDetail, List<RSProductUserPrices.RSProductUserPrice> usersPrice) {
        mProductDetails = productDetail;
        mUsersPrice = usersPrice;
    }

    /**
     * Both lists stay null on this path.
     */
    public ProductFetchedEvent(RSClientError error) {
        super(error);
    }

    public List<RSProductDetails.RSProductDetail> getProductDetails() { return  mProductDetails; }
    public List<RSProductUserPrices.RSProductUserPrice> getProductUserPrice() { return  mUsersPrice; }
}
