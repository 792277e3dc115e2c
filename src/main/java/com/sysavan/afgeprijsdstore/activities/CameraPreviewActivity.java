/*
 * Shows a full-screen camera preview with masks above and below a square area, takes a photo on a
 * button tap and hands the rotated image back to the caller. The int extra under KEY_IMAGE chooses
 * the header text, the flag set on ProductAddActivity and the ShopClient slot that receives the
 * image. Accelerometer events request autofocus when the phone moves. mAutoFocus is the shared
 * gate: the sensor handler, the focus callback, the capture click and its worker thread all read
 * or reset it. A capture runs savePhoto on a new thread, which sets the result and finishes the
 * activity.
 */
package com.sysavan.afgeprijsdstore.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.supermarket.ProductAddActivity;
import com.sysavan.afgeprijsdstore.tools_camera.Preview;
import com.sysavan.afgeprijsdstore.tools_camera.Wait;
import com.sysavan.afgeprijsdstore.utils.Utils;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * CameraPreviewActivity
 *
 * Activity to draw a preview of the camera to let the user take a picture
 */
public class CameraPreviewActivity extends Activity implements SensorEventListener {

	public CameraPreviewActivity() {
	}

	/**
	 * Intent extra key read in onCreate. The handled values are 1, 2, 3 and 11; any other value,
	 * including the default 0, leaves the header text and ShopClient untouched.
	 */
	public static final String 	KEY_IMAGE = "image_delegate";
	/**
	 * Static, so they hold the values from whichever instance last ran onCreate; the capture ratio
	 * divides by mScreenHeight.
	 */
	public static int 			mScreenHeight, mScreenWidth;
	private float 				mDensity;
	private int 				padding;

	private Preview 			mPreview;
	private Button 				mTakePicture;
	private TextView			tvHeader, tvAppName;
	private RelativeLayout 		topMask, bottomMask;
	private ProgressDialog 		progressDialog;

	/**
	 * True when a new focus request or capture may start; cleared while one is in progress.
	 */
	private boolean 			mAutoFocus = 		true;
	private boolean 			mFlashBoolean = 	false;
	/**
	 * False until the first sensor event, which seeds the mLast values so that event's deltas are
	 * all zero and it cannot trigger focus.
	 */
	private boolean 			mInitialized = 		false;

	private float 				mLastX = 			0;
	private float 				mLastY = 			0;
	private float 				mLastZ = 			0;

	private SensorManager 		mSensorManager;
	private Sensor 				mAccel;
	private File 				mLocation = 		new File(Environment.getExternalStorageDirectory(), "test.jpg");

	int delegate = 0;

	/**
	 * Runs when a focus request completes and reopens the gate, so later movement can focus again.
	 */
	private Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean b, Camera camera) {
			mAutoFocus = true;
		}
	};

	private View.OnClickListener flashListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( mFlashBoolean ) {
				mPreview.setFlash(false);
			} else {
				mPreview.setFlash(true);
			}
			mFlashBoolean = !mFlashBoolean;
		}
	};

	private View.OnClickListener previewListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.i(TAG, "Click " + String.valueOf(mAutoFocus));
			progressDialog = new ProgressDialog(CameraPreviewActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Loading...");
			// The dialog is only shown while the activity is not finishing, since it needs a live
			// window.
			if (CameraPreviewActivity.this != null && !CameraPreviewActivity.this.isFinishing())
				progressDialog.show();

			// Clearing the gate keeps sensor movement from starting a focus while the capture
			// runs; the worker thread sets it true again once savePhoto returns.
			if ( mAutoFocus ) {
				mAutoFocus = false;
			}

			Wait.manySec(0.5);

			new Thread( new Runnable() {
				@Override
				public void run() {

					// Example on a 1080 x 1920 screen at density 3: padding is 345, so ratio is
					// (345 + 150) / 1920 = 0.2578, and the value passed to getPic is ratio times
					// 1.1, about 0.2836.
					double ratio = (padding + 50 * mDensity)/mScreenHeight;
					savePhoto( mPreview.getPic((float)(ratio+(ratio*0.1))) );

					mAutoFocus = true;

				}
			}).start();

			// These flags are set as soon as the button is tapped, before the worker thread has
			// captured or saved anything.
			if (delegate == 1) {
				ProductAddActivity.photo_shot = 1; // equals product shot
			} else if (delegate == 3) {
				ProductAddActivity.user_photo_shot = 1; // user photo shot
			}

		}
	};

	private String TAG = CameraPreviewActivity.class.getSimpleName();

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView( R.layout.activity_camera_preview );


		//  Get an instance of the SensorManager
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		mAccel = mSensorManager.getDefaultSensor( Sensor.TYPE_ACCELEROMETER );

		// Check intent to know which image is requested
		delegate = getIntent().getIntExtra(KEY_IMAGE, 0);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( displaymetrics );
		mScreenHeight = displaymetrics.heightPixels;
		mScreenWidth = displaymetrics.widthPixels;
		mDensity = displaymetrics.density;

		mTakePicture = (Button) findViewById( R.id.btn_take_picture );
		topMask = (RelativeLayout) findViewById( R.id.top_mask );
		bottomMask = (RelativeLayout) findViewById( R.id.bottom_mask );
		tvHeader = (TextView) findViewById(R.id.screen_header_title);

		Utils.setSysavanFont(this, tvHeader);

		if(delegate == 1) {
			tvHeader.setText(getString(R.string.product_photo_title));
		} else if (delegate == 2) {
			tvHeader.setText(getString(R.string.user_photo_title));
		} else if (delegate == 3) {
			tvHeader.setText(getString(R.string.beacon_screen_title));
		} else if (delegate == 11) {
			tvHeader.setText(R.string.header_menu_picture);
		}

		RelativeLayout.LayoutParams topComponent = new RelativeLayout.LayoutParams(topMask.getLayoutParams());
		RelativeLayout.LayoutParams bottomComponent = new RelativeLayout.LayoutParams(bottomMask.getLayoutParams());

		// The height left over after the 50 dp header and a square as wide as the screen, split
		// evenly above and below. For 1080 x 1920 at density 3 this is (1920 - 150 - 1080) / 2 =
		// 345 px, and each mask gets 5 dp more, 360 px.
		padding = (int) ((mScreenHeight - 50 * mDensity - mScreenWidth)/2);

		topComponent.height = (int)(padding + 5*mDensity);
		bottomComponent.height = (int)(padding + 5*mDensity);


		// The top mask sits right under the header and the bottom mask against the bottom edge, so
		// the unmasked square lies between them.
		topComponent.addRule( RelativeLayout.BELOW, tvHeader.getId() );
		bottomComponent.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );

		topMask.setLayoutParams( topComponent );
		bottomMask.setLayoutParams( bottomComponent );


		mTakePicture.setOnClickListener( previewListener );


		mPreview = (Preview) findViewById( R.id.preview );
	}


	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back finishes the activity without setting a result, then still passes the key on to the
		// superclass.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
		}

		return super.onKeyDown( keyCode, event );
	}

	//  Save photo
	private boolean savePhoto( Bitmap bitmap ) {

		// A null bitmap sets no result and does not finish the activity; it takes the progress
		// dialog down, so the user can try again. The method returns true either way.
		if ( bitmap != null ) {
			Log.i(TAG, "bHeight: " + String.valueOf(bitmap.getHeight()) + " bWidth: " + String.valueOf(bitmap.getWidth()));
			setProductImage(bitmap);
		} else {
			progressDialog.dismiss();
		}

		return true;
	}

	private void setProductImage(Bitmap bitmap) {
		//  Rotate the bitmap
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		Log.d(TAG, "setProductImage: Bitmap size is " + bitmap.getWidth() + " x " + bitmap.getHeight());

		Intent i = new Intent();
		//  Set bitmap
		i.putExtra("image", rotated);
		setResult(RESULT_OK, i);

		//  Store the rotated bitmap in the application
		ShopClient application = (ShopClient) getApplication();
		// Delegate 11 shares the product image slot with 1; 0 or any other value stores nothing.
		if (delegate == 1) {
			application.setLatestProductImage(rotated);
		} else if (delegate == 2) {
			application.setLatestUserImage(rotated);
		} else if (delegate == 3) {
			application.setLatestUserLocImage(rotated);
		} else if (delegate == 11) {
			application.setLatestProductImage(rotated);
		}

		// Only the source bitmap is recycled; the rotated one is still held by the Intent and
		// ShopClient.
		bitmap.recycle();
		finish();

	}

	@Override
	public void onSensorChanged( android.hardware.SensorEvent sensorEvent ) {
		float x = sensorEvent.values[0];
		float y = sensorEvent.values[1];
		float z = sensorEvent.values[2];

		if( !mInitialized ) {
			mLastX = x;
			mLastY = y;
			mLastZ = z;
			mInitialized = true;
		}

		float deltaX = Math.abs( mLastX-x );
		float deltaY = Math.abs( mLastY-y );
		float deltaZ = Math.abs( mLastZ-z );

		// Each axis check also needs the gate, so at most one focus request starts per event. For
		// example, x moving from 0.2 to 0.9 gives a delta of 0.7, which exceeds 0.5 and triggers
		// focus.
		if ( deltaX > 0.5 && mAutoFocus ) {
			mAutoFocus = false;
			mPreview.setCameraFocus( myAutoFocusCallback );
		}

		if ( deltaY > 0.5 && mAutoFocus ) {
			mAutoFocus = false;
			mPreview.setCameraFocus( myAutoFocusCallback );
		}

		if ( deltaZ > 0.5 && mAutoFocus ) {
			mAutoFocus = false;
			mPreview.setCameraFocus( myAutoFocusCallback );
		}

		// Updated on every event, so the deltas compare consecutive readings, not a fixed
		// baseline; slow drift below 0.5 per event never triggers focus.
		mLastX = x;
		mLastY = y;
		mLastZ = z;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The dialog is closed here so it does not outlive the paused window; the sensor listener
		// is removed here and added back in onResume.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		mSensorManager.unregisterListener( this );
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and paired with the removal in onPause; SENSOR_DELAY_UI sets
		// the event rate.
		mSensorManager.registerListener( this, mAccel, SensorManager.SENSOR_DELAY_UI );
	}

	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy ) {
		return;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
