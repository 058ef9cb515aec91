/*
 * Runs once per process, before any activity. It publishes the application as the shared context,
 * then starts analytics with the test or the release key depending on VersionUtils.DEBUG, and then
 * starts push with Config.GCM.
 */
package it.jalvono.mainapp;

import android.app.Application;

import com.iquii.android.utils.app.ApplicationUtils;
import com.iquii.android.utils.version.VersionUtils;

import it.jalvono.mainapp.util.Config;
import it.jalvono.mainapp.util.GAUtil;
import it.jalvono.mainapp.util.GCMUtil;

/**
 * Sets the shared application context and starts analytics and push before any screen runs.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the controller, session and client read this context as they load.
        ApplicationUtils.CURRENT = this;
        GAUtil.initializeGA(this, VersionUtils.DEBUG ? Config.GA_TEST : Config.GA);
        GCMUtil.inizialize(Config.GCM);
    }
}
