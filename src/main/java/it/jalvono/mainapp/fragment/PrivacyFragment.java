/*
 * Shows the privacy text from a fixed URL through the base web fragment, and reports the screen
 * name to analytics while started.
 */
package it.jalvono.mainapp.fragment;

import it.jalvono.mainapp.util.GAUtil;

public class PrivacyFragment extends BaseWebFragment {
    @Override
    public void onStart() {
        super.onStart();
        GAUtil.sendScreenName("Privacy");
    }

    @Override
    public void onStop() {
        super.onStop();
        GAUtil.sendScreenName(null);
    }

    @Override
    public String getContentUrl() {
        return "http://static.shop-app.example/txt/ios/privacy.txt";
    }

    @Override
    public String getTitle() {
        return "Privacy";
    }
}
