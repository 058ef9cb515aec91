/*
 * Shows a product that was just added to the shopping list, in a dialog that closes itself after
 * two seconds. newInstance turns the product into a JSON string in the arguments, onCreate parses
 * it back, and onActivityCreated fills the name, brand, price and photo views. Outside touches,
 * cancelling and Back cannot close it. It closes through the delayed dismiss posted in onStart,
 * which onStop and onDismiss remove from the shared static handler.
 */
package it.jalvono.mainapp.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import it.jalvono.mainapp.R;
import it.jalvono.mainapp.controller.RSController;
import it.jalvono.mainapp.model.RSProducts;

/**
 * A dialog to show that a product has been added to the shopping list
 */
public class ProductAddedDialogFragment extends DialogFragment {
	public static final String EXTRA_PRODUCT = ProductAddedDialogFragment.class.getPackage() + ".product";

	/** The system calls this to get the DialogFragment's layout, regardless
	 * of whether it's being displayed as a dialog or an embedded fragment. */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Don't show the dialog title
		if (getDialog() != null) {
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().setCanceledOnTouchOutside(false);
			getDialog().setCancelable(false);

			setRetainInstance(true);
		}

		View view = inflater.inflate( R.layout.dialog_product_added, container, false );

		return view;
	}

	/**
	 * Null when the arguments carry no product, in which case onActivityCreated blanks the text
	 * views.
	 */
	private RSProducts.RSProduct mProduct;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		if ( getArguments() != null ) {
			// The product travels as a JSON string and is rebuilt here into a new object.
			String data = getArguments().getString( EXTRA_PRODUCT );
			if ( data != null ) {
				mProduct = new Gson().fromJson( data, RSProducts.RSProduct.class );
			}
		}
	}

	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );

		View view = getView();
		
		// The photo is requested only when there is a product. The null branch clears the three
		// text views but leaves the image view as it was inflated.
		if ( mProduct != null ) {
			( (TextView)getView().findViewById( R.id.tv_product_name ) ).setText( mProduct.Name );
			( (TextView)view.findViewById( R.id.tv_product_brand ) ).setText( mProduct.Brand );
			( (TextView)view.findViewById( R.id.tv_product_price ) ).setText( view.getResources().getString( R.string.product_price, mProduct.Price ) );

			RSController.getInstance().downloadImage( (ImageView)getView().findViewById( R.id.iv_product_photo ), mProduct.Image, false );
		} else {
			( (TextView)view.findViewById( R.id.tv_product_name ) ).setText( null );
			( (TextView)view.findViewById( R.id.tv_product_brand ) ).setText( null );
			( (TextView)view.findViewById( R.id.tv_product_price ) ).setText( null );
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Consume the Back button so it can't close the dialog
		final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
				// Returning true for Back marks it as handled, so the dialog never acts on it;
				// every other key falls through to default handling.
				return ( keyCode == KeyEvent.KEYCODE_BACK );
			}
		};
		getDialog().setOnKeyListener( keyListener );
	}
	
	/**
	 * Milliseconds before the dialog dismisses itself.
	 */
	private static final int AUTO_DISMISS_DELAY = 2000;
	/**
	 * Static, so every instance shares one Handler, bound to the Looper of the thread that loads
	 * the class. Each removeCallbacksAndMessages(null) call in this class clears the pending
	 * dismisses of all instances, not just this one.
	 */
	private static Handler sAutoDismissHandler = new Handler();
	
	public static ProductAddedDialogFragment newInstance(RSProducts.RSProduct product) {
		String data = new Gson().toJson( product );

		Bundle args = new Bundle();
		args.putString( EXTRA_PRODUCT, data );

		ProductAddedDialogFragment dialog = new ProductAddedDialogFragment();
		dialog.setArguments( args );

		return dialog;
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Posted on every start, so after a stop and restart the dialog gets a fresh full two
		// seconds.
		sAutoDismissHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
			}
		}, AUTO_DISMISS_DELAY );
	}

	@Override
	public void onStop() {
		super.onStop();

		// A dismiss after the state is saved would throw; onStart posts it again.
		sAutoDismissHandler.removeCallbacksAndMessages( null );
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		
		// Drops the pending dismiss when the dialog closes before the delay has run out.
		sAutoDismissHandler.removeCallbacksAndMessages( null );
	}
}
