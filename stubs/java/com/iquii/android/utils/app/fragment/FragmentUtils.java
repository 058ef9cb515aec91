/* Stand-in for the iquii Android utilities' FragmentUtils (not the real library). */
package com.iquii.android.utils.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Replaces the content of a container through the FragmentManager set by the activity.
 */
public class FragmentUtils {

    private static final FragmentUtils sInstance = new FragmentUtils();

    private FragmentManager mFragmentManager;

    public static FragmentUtils getInstance() {
        return sInstance;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    /**
     * Non-null args are merged into the fragment's arguments. With "noBackStack" true the
     * fragment replaces the container's content without a back stack entry; otherwise Back
     * returns to the previous content.
     */
    public static void navigateTo(int containerId, Fragment fragment, Bundle args) {
        if (args != null && args != fragment.getArguments()) {
            if (fragment.getArguments() == null) {
                fragment.setArguments(args);
            } else {
                fragment.getArguments().putAll(args);
            }
        }
        FragmentTransaction ft = sInstance.mFragmentManager.beginTransaction().replace(containerId, fragment);
        if (args == null || !args.getBoolean("noBackStack")) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }
}
