/*
 * Searches an image web service for the text passed to newInstance and lets the user pick one of
 * the returned thumbnails from a grid. onCreateView builds the grid and its adapter and then
 * starts loadImages, whose asynchronous callback fills the adapter with thumbnail URLs. Each grid
 * cell downloads its own image through Ion. A tap hands the chosen URL to the target fragment set
 * with setTargetFragment, provided it implements OnImageSelected.
 */
package it.jalvono.mainapp.fragment.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import it.jalvono.mainapp.R;

/**
 * A dialog that shows the images found for a search and lets the user pick one
 */
public class ImageSelectionDialog extends DialogFragment {
	public static final String EXTRA_SEARCH = ImageSelectionDialog.class.getPackage() + ".search";
	
	public interface OnImageSelected {
		/**
		 * The only caller in this dialog passes null for bitmap, so receivers get just the URL.
		 */
		public void onImageSelected(ImageSelectionDialog dialog, String image, Bitmap bitmap);
	}

    private GridView mGridView;

	private String mSearch;
	
	private ImagesAdapter mAdapter;

    /**
     * The search string goes in the arguments so that onCreateView can read it again after
     * recreation.
     */
    public static ImageSelectionDialog newInstance(String search) {
        ImageSelectionDialog frag = new ImageSelectionDialog();
        
        Bundle args = new Bundle();
        args.putString(EXTRA_SEARCH, search);
        frag.setArguments(args);
        
        return frag;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mSearch = getArguments().getString(EXTRA_SEARCH);
    	
        // Don't show the dialog title
        if (getDialog() != null) {
        	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            setRetainInstance(true);
        }

        View view = inflater.inflate(R.layout.dialog_image_selection, container, false);

        mGridView = (GridView)view.findViewById(R.id.gv_images);
        
        // Compute the number of columns from the screen width
        int cols = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().densityDpi;
		// widthPixels / densityDpi is the screen width in whole inches, giving one column per
		// inch: 1080 px at 480 dpi gives 2 columns, and any fraction is dropped.
		mGridView.setNumColumns(cols);
		
		mAdapter = new ImagesAdapter(inflater.getContext());
		mGridView.setAdapter(mAdapter);
		
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> adapterView, View view, int position, long id ) {
				// Results go to the target fragment, not the activity. With no target, or a target
				// that does not implement OnImageSelected, a tap does nothing.
				Fragment target = getTargetFragment();
				if (target != null && target instanceof OnImageSelected) {
					String url = (String)adapterView.getItemAtPosition(position);
					
					((OnImageSelected)target).onImageSelected(ImageSelectionDialog.this, url, null);
				}
			}
		});
        
        // Runs each time the view is created, so a recreated view fetches the results again.
        loadImages();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Requests up to 50 results as JSON, with the search URL-encoded and wrapped in encoded
     * quotes; each %% in the format string becomes a literal % sign. It takes its context from the
     * dialog, so it expects the fragment to be shown as a dialog.
     */
    private void loadImages() {
    	Ion.with( getDialog().getContext() )
		   .load( String.format( "https://api.datamarket.azure.com/Data.ashx/Bing/Search/v1/Image?Query=%%27%s%%27&$top=50&$format=Json", Uri.encode( mSearch ) ) )
		   .basicAuthentication( "YOUR_BING_API_KEY", "YOUR_BING_API_KEY" )
		   .asJsonObject()
		   .setCallback( new FutureCallback<JsonObject>() {
			   @Override
			   public void onCompleted( Exception e, JsonObject result ) {
				   // The response can arrive after the view has been destroyed; in that case there
				   // is nothing to update and the result is dropped.
				   View view = getView();
				   if ( view == null )
					   return;

				   // The spinner is hidden whether the request succeeded or failed.
				   view.findViewById( R.id.pb_loading ).setVisibility( View.GONE );

				   try {
					   // Rethrowing the request error sends it to the same toast that reports
					   // parse errors.
					   if ( e != null )
						   throw e;
					   
					   // Expects the shape d.results[i].Thumbnail.MediaUrl. A missing key throws
					   // and ends in the toast, and any URLs already added stay in the grid.
					   JsonArray results = result.getAsJsonObject( "d" ).getAsJsonArray( "results" );
					   for ( int i = 0; i < results.size(); ++i ) {
						   mAdapter.add( results.get(i).getAsJsonObject().get( "Thumbnail" ).getAsJsonObject().get( "MediaUrl" ).getAsString() );
					   }
				   } catch ( Exception exception ) {
					   Toast.makeText( getDialog().getContext(), exception.toString(), Toast.LENGTH_LONG ).show();
				   }
			   }
		   } );
    }

	/**
	 * Holds the thumbnail URLs. The resource id 0 passed to the superclass is never used, because
	 * getView inflates image_item itself.
	 */
	private static class ImagesAdapter extends ArrayAdapter<String> {

		public ImagesAdapter(Context context) {
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.image_item, parent, false);
			}

			// Get the ViewHolder back to get fast access to the ImageView.
			ViewHolder holder = ViewHolder.getFromView(convertView);

			// Trigger the download of the URL asynchronously into the image view.
			ImageView iv = holder.imageView;
			// A recycled cell simply gets a new load call. Ion fetches the URL, resizes it to
			// 256x256 with a center crop, and puts it into the view.
			Ion.with(iv)
			   .resize( 256, 256 )
			   .centerCrop()
			   .load(getItem(position));

			return convertView;
		}

		private static class ViewHolder {
			ImageView imageView;

			public static ViewHolder getFromView(View view) {
				// The holder is stored in the view's tag the first time, so findViewById runs once
				// per inflated cell rather than once per bind.
				ViewHolder holder = (ViewHolder) view.getTag();
				if (holder == null) {
					holder = new ViewHolder();
					holder.imageView = (ImageView) view.findViewById(R.id.iv_image);
					view.setTag(holder);
				}

				return holder;
			}
		}
	}
}
