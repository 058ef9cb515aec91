/*
 * Shows the terms and conditions as a web page loaded from a fixed remote text file, reporting its
 * screen name on start and clearing it on stop.
 */
package it.jalvono.mainapp.fragment;

import it.jalvono.mainapp.util.GAUtil;

public class TermsFragment extends BaseWebFragment {

    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Termini");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }

    @Override
    public String getContentUrl() {
        return "http://static.shopapp.example/txt/ios/terms.txt";
    }

    @Override
    public String getTitle() {
        return "Termini e Condizioni";
    }
}
