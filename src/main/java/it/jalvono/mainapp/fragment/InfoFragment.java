/*
 * Shows the info text loaded from a fixed URL through BaseWebFragment, titles the screen "Info",
 * and reports the screen name to analytics while started, clearing it on stop.
 */
package it.jalvono.mainapp.fragment;

import it.jalvono.mainapp.activity.MainActivity;
import it.jalvono.mainapp.util.GAUtil;

public class InfoFragment extends BaseWebFragment implements MainActivity.ActionBarTitleConfigurer {

	public InfoFragment() {
	}

	@Override
	public String getContentUrl() {
		return "http://static.app-host.example/txt/ios/informazioni.txt";
	}
	
	@Override
	public void onStart() {
		super.onStart();
		GAUtil.sendScreenName("Info");
	}

	@Override
	public void onStop() {
		super.onStop();
		GAUtil.sendScreenName(null);
	}

	@Override
	public String getTitle() {
		return "Info";
	}

}
