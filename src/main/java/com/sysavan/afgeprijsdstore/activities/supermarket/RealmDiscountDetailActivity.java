/*
 * Shows one discount from the local Realm database, picked by the "discount_id" extra, and lets
 * the shop end or edit it while its end date is still ahead. onCreate reads the record, converts
 * it to a DiscountObject, fills the views and starts an async lookup of the product's last usage.
 * That result and the result of the end-discount request both return through processFinish and are
 * told apart by request id 1 or 25. A successful end refetches the active discounts and reconciles
 * the local database with them.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.restaurant.MenuEditDiscountActivity;
import com.sysavan.afgeprijsdstore.activities.restaurant.MenuEditDiscountWithPercentageActivity;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.GetLastDiscountUsageTask;
import com.sysavan.afgeprijsdstore.async.UpdateDiscountExpirationDateTask;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.NetworkUtils;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.slidingmenu.lib.app.SlidingActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import nl.sysavan.gdprcompliance.GDPRHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RealmDiscountDetailActivity extends SlidingActivity implements AsyncResponse {

	private static final String TAG = "DISCOUNT_DETAILS";
	/**
	 * The managed Realm record; the EAN is read from it, while every other displayed value comes
	 * from the converted DiscountObject in discount.
	 */
	private RealmDiscount realmDiscount;
	private TextView productTitle, productEAN, productOldPrice, productNewPrice,
			productLastUsage;
	private String title;
	private TextView screenTitle;
	private DiscountObject discount = null;

	private TextView discountStartDate;
	private TextView discountEndDate;
	private Button editDiscountButton;
	private Button removeDiscountButton;
	private TextView discountTHT;
	private TextView discountFreshFrozen;
	/**
	 * Opened in onCreate and used again by the retrieveDiscounts callback for all database writes.
	 */
	private Realm realm;

	ImageView imgDiscount;
	/**
	 * Set only when the image URL has no "http": the comma-separated file names, of which only the
	 * last is loaded.
	 */
	String[]imageBases;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discount_details);
		Utils.setUpSlidingMenu(this);
		Bundle extras = getIntent().getExtras();

		// Realm must be initialised and its default configuration set before getDefaultInstance or
		// any query on it.
		Realm.init(this);
		RealmConfiguration config = new RealmConfiguration.Builder().build();
		Realm.setDefaultConfiguration(config);
		realm = Realm.getDefaultInstance();
		// nid is stored as text, so the int id is turned into a string for the query; findFirst
		// gives null when nothing matches, so the caller must pass the id of a stored discount.
		int id = extras.getInt("discount_id");
		realmDiscount = Realm.getDefaultInstance().where(RealmDiscount.class).equalTo("nid", id + "").findFirst();
		discount = realmDiscount.toDiscountObject(this);

		//Set description
		if(discount.getDiscount_description() != null){
			((TextView)findViewById(R.id.discount_description)).setText(discount.getDiscount_description());
		}else{
			findViewById(R.id.discount_description).setVisibility(View.GONE);
		}

		//Set context
		discount.setContext(this);
		// The supermarket id comes from the logged-in shop user.
		discount.setSupermarketId(ShopClient.Companion.getAppdata().getShopUser().getSupermarketID());

       imgDiscount = (ImageView)findViewById(R.id.img_discount);
        final String url;
        // For example "a.jpg,b.jpg" splits into two names and the URL becomes url_base +
        // url_uploadedfile_location + "b.jpg".
        if(discount.getImageurl().contains("http")) {
            url = discount.getImageurl();
        }else{
            imageBases = discount.getImageurl().split(",");
            url = getString(R.string.url_base) + getString(R.string.url_uploadedfile_location) + imageBases[imageBases.length - 1];
        }
        Glide.with(this).load(url).into(imgDiscount);
		Log.i(TAG, "Load. Discount image URL: " + url);
        title = extras.getString("title");

		setUpTextViews();

		// Both buttons are wired only while the current time is before this end date; an ended
		// discount has them hidden, so it cannot be ended or edited again.
		Date endDate = discount.getEndDateAsDate();
        removeDiscountButton = (Button) findViewById(R.id.details_remove_discount);

        if(new Date().getTime() < endDate.getTime()){
			removeDiscountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Ending needs only network availability, while editing below also requires a
					// successful DNS resolve.
					if(Utils.isNetworkAvailable(RealmDiscountDetailActivity.this)) {
						showRemoveDiscountDialog();
					}else{
						Toast.makeText(RealmDiscountDetailActivity.this, getString(R.string.no_intenet_connection), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}else{
			removeDiscountButton.setVisibility(View.GONE);
		}

		editDiscountButton = (Button) findViewById(R.id.details_edit_discount);

		if(new Date().getTime() < endDate.getTime()){
			editDiscountButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(Utils.isNetworkAvailable(RealmDiscountDetailActivity.this) && NetworkUtils.Companion.getInstance(RealmDiscountDetailActivity.this).resolveDns()) {
						// Restaurants go to a menu editor, the percentage one only when
						// can_use_percentages is "1"; every other type goes to ProductAddActivity
						// in update mode, which takes the nid under the key "discount" instead of
						// "discount_id".
						if(ShopClient.Companion.getAppdata().getSuperMarket().getType() != null &&
								ShopClient.Companion.getAppdata().getSuperMarket().getType().equalsIgnoreCase("restaurant")){
							if(ShopClient.Companion.getAppdata().getSuperMarket().getCan_use_percentages() != null &&
									ShopClient.Companion.getAppdata().getSuperMarket().getCan_use_percentages().equalsIgnoreCase("1")) {
								Intent intent = new Intent(RealmDiscountDetailActivity.this, MenuEditDiscountWithPercentageActivity.class);
								intent.putExtra("discount_id", discount.getNid());
								startActivity(intent);
							}else{
								Intent intent = new Intent(RealmDiscountDetailActivity.this, MenuEditDiscountActivity.class);
								intent.putExtra("discount_id", discount.getNid());
								startActivity(intent);
							}
						}else {
							// Logs only the fields marked with the Gson Expose annotation.
							Log.i(TAG, new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(discount));

							Intent intent = new Intent(RealmDiscountDetailActivity.this, ProductAddActivity.class);
							intent.putExtra("discount", discount.getNid());
							intent.putExtra("update_discount", true);
							startActivity(intent);
						}
					}else{
						Toast.makeText(RealmDiscountDetailActivity.this, getString(R.string.no_intenet_connection), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}else{
			editDiscountButton.setVisibility(View.GONE);
		}

		// Request id 1 marks the reply as the last-usage result in processFinish.
		new GetLastDiscountUsageTask(this, this, 1).execute(new String[] { discount
				.getUnformattedProductId() });


	}

	public void onBackPressed() {
		super.onBackPressed();

		finish();
	}

	/**
	 * Saving state and finishing here means leaving the screen, including opening an edit screen,
	 * always closes it; coming back needs a fresh start with the extras.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		ShopClient.Companion.saveState();
		finish();
	}

	protected void onStart() {
		super.onStart();

		// Analytics tracking starts only with GDPR consent, while onStop calls activityStop
		// regardless.
		if(GDPRHelper.canUseAnalytics(this)) {
			EasyTracker.getInstance(this).activityStart(this);
		}
	}

	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Needs discount, realmDiscount and title, so it must run after onCreate has set them.
	 */
	private void setUpTextViews() {
		screenTitle = (TextView) findViewById(R.id.screen_header_title);
		productEAN  = (TextView) findViewById(R.id.discount_add_barcode);
		productOldPrice = (TextView) findViewById(R.id.discount_old_price);
		productNewPrice = (TextView) findViewById(R.id.discount_new_price);
		productTitle = (TextView) findViewById(R.id.discount_discounttitle);
		productLastUsage = (TextView) findViewById(R.id.discount_lastusage);
		discountStartDate = (TextView) findViewById(R.id.discount_start_date);
		discountEndDate = (TextView) findViewById(R.id.discount_end_date);
		discountTHT = (TextView) findViewById(R.id.discount_exp_date);
		discountFreshFrozen = (TextView) findViewById(R.id.label_freshfrozen);

		if(title != null){
			screenTitle.setText(title);
		}

		productTitle.setText(discount.getTitle());
		productEAN.setText(realmDiscount.getProd_ean());
		productOldPrice.setText(discount.getCurrency() + " " + discount.getUnformattedOldPrice());
		productNewPrice.setText(discount.getCurrency() + " " + discount.getUnformattedNewPrice());
		// The best-before text shows only when longer than two characters and not the literal
		// "null"; otherwise its whole area is hidden.
		if(discount.getExtra() != null && discount.getExtra().length() > 2 && !discount.getExtra().equalsIgnoreCase("null")){
			discountTHT.setText(discount.getExtra());
		}else{
			((LinearLayout)findViewById(R.id.discount_exp_area)).setVisibility(View.GONE);
		}

		// Same checks as the best-before text, plus hiding any value containing "speci".
		if(discount.getFresh_or_frozen() != null && discount.getFresh_or_frozen().length() > 2 &&
				!discount.getFresh_or_frozen().equalsIgnoreCase("null") && !discount.getFresh_or_frozen().contains("speci")){
			discountFreshFrozen.setText(String.format(getString(R.string.discount_fresh_or_frozen), discount.getFresh_or_frozen().toLowerCase()));
		}else{
			((LinearLayout)findViewById(R.id.discount_freshfrozen_area)).setVisibility(View.GONE);
		}

		// Dates are tried first as "yyyy-MM-dd HH:mm:ss", then as "MM/dd/yyyy - HH:mm"; both print
		// as dd/MM/yyyy, and if neither parses the view keeps its layout text.
		SimpleDateFormat fromSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat outputSdf = new SimpleDateFormat("dd/MM/yyyy");

		SimpleDateFormat fromAltSdf = new SimpleDateFormat("MM/dd/yyyy - HH:mm");
		SimpleDateFormat outputAltSdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			Date parsed = fromSdf.parse(discount.getStartDate());
			Date myDate = new Date(parsed.getTime());
			discountStartDate.setText(outputSdf.format(myDate));
		} catch (ParseException e) {
			try {
				Date parsed = fromAltSdf.parse(discount.getStartDate());
				Date myDate = new Date(parsed.getTime());
				discountStartDate.setText(outputAltSdf.format(myDate));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}

		try {
			Date parsed = fromSdf.parse(discount.getEndDate());
			Date myDate = new Date(parsed.getTime());
			discountEndDate.setText(outputSdf.format(myDate));
		} catch (ParseException e) {
			try {
				Date parsed = fromAltSdf.parse(discount.getEndDate());
				Date myDate = new Date(parsed.getTime());
				discountEndDate.setText(outputAltSdf.format(myDate));
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Choosing "Ja" starts request 25, which keeps the start date and sets the end date to now;
	 * "Nee" only closes the dialog.
	 */
	private void showRemoveDiscountDialog() {
		String message = getString(R.string.remove_discount_dialogtext);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle("Aanbieding stopzetten")
				.setCancelable(true)
				.setPositiveButton("Ja", new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						new UpdateDiscountExpirationDateTask(RealmDiscountDetailActivity.this, RealmDiscountDetailActivity.this, 25, discount.getNid(), discount.getStartDateAsDate(), new Date()).execute();
					}
				}).setNegativeButton("Nee", null);
		builder.create().show();
	}

	@Override
	public void processFinish(String output, int id) {

		// The reply is a JSON array whose first object holds node_changed in seconds, so it is
		// multiplied by 1000: "1000" becomes 1,000,000 ms. An empty array, a missing key or a
		// non-numeric value leaves the last-usage text unchanged.
		if(id == 1) {
			try {
				JSONArray arr = new JSONArray(output);
				JSONObject jsonobject = arr.getJSONObject(0);

				String nodeChanged = jsonobject.getString("node_changed");

				Date lastUsage = new Date();

				long changedTime = Long.parseLong(nodeChanged);

				lastUsage.setTime(changedTime * 1000L);

				Log.e("Last usage was ", "on " + lastUsage.toString());

				SimpleDateFormat outputSdf = new SimpleDateFormat("dd/MM/yyyy");


				productLastUsage.setText(outputSdf.format(lastUsage));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else if(id == 25){
			//Handle update expiration date result

			try {
				// Success is detected only by the word "Discount" in the reply; the edit button
				// stays visible, and the local end date, the refetch and the shown end date all
				// use the current time.
				if(output.contains("Discount")) {
					Toast.makeText(this, "De aanbieding is stopgezet.", Toast.LENGTH_LONG).show();

					removeDiscountButton.setVisibility(View.GONE);
					discount.setEndDate(new Date());

					retrieveDiscounts();

					SimpleDateFormat outputSdf = new SimpleDateFormat("dd/MM/yyyy");

					discountEndDate.setText(outputSdf.format(new Date()));
				} else {
					Toast.makeText(this, "Het is niet gelukt om de aanbieding stop te zetten. Probeer het later nog eens.", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//Retrieve active discounts and sync them with the local database
	private void retrieveDiscounts() {
		Log.e(TAG, "retrieveDiscounts: Retrieving discounts");

		// Uses Basic authentication with the encoded user and password and the shop user's
		// supermarket id.
		Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().getActiveDiscountsNew("Basic " + Utils.getEncodedUserAndPass(), ShopClient.Companion.getAppdata().getShopUser().getSupermarketID(), "1");

		call.enqueue(new Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> rsp) {

				String resStr = rsp.body();
				// An error status has no body: the stored discounts are left as they are, as on a failure.
				if(!rsp.isSuccessful() || resStr == null) return;

				//Replace [] with "" to prevent parsing errors..
				if(resStr.length() > 2){
					// Every "[]" becomes an empty string so Gson can map empty fields; a body of
					// only "[]" is two characters long, skips this, and parses to an empty list,
					// so every stored discount then counts as missing.
					resStr = resStr.replace("[]", "\"\"");
				}

				Type listType = new TypeToken<List<RealmDiscount>>() {
				}.getType();
				final List<RealmDiscount> discounts = new Gson().fromJson(resStr, listType);

				// copyToRealmOrUpdate inserts new records and overwrites existing ones with the
				// same primary key.
				realm.beginTransaction();
				realm.copyToRealmOrUpdate(discounts);
				realm.commitTransaction();

				// Every stored discount is then checked against the returned list; those absent
				// from it are deleted or ended below.
				RealmResults<RealmDiscount> retrievedDiscounts = realm.where(RealmDiscount.class).findAll();

				for(final RealmDiscount realmDiscount : retrievedDiscounts){
					Log.d(TAG, realmDiscount.toString());

					boolean found = false;

					for(RealmDiscount discount : discounts){
						// nids are compared ignoring case, and the loop keeps scanning after a
						// match.
						if(discount.getNid().equalsIgnoreCase(realmDiscount.getNid())){
							found = true;
						}
					}

					if(found == false){
						// Writing the end date back with this same pattern keeps it parseable on
						// the next sync.
						SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

						long diff = 0;

						try {
							// A missing discount whose end-date difference from now is 7 or more
							// days is deleted from the database.
							diff = Utils.getDateDiff(sfd.parse(realmDiscount.getEndDate()), new Date(), TimeUnit.DAYS);

							//Remove if older than 7 days
							if(diff >= 7) {
								Log.d(TAG, "Deleting " + realmDiscount.getNode_title() + " from database");
								// Realm allows changes to managed objects only inside a write
								// transaction.
								realm.executeTransaction(new Realm.Transaction() {
									@Override
									public void execute(Realm realm) {
										realmDiscount.deleteFromRealm();
									}
								});

							}else{

								//Check if enddate is already passed or not
								Date endDate = sfd.parse(realmDiscount.getEndDate());
								// A missing discount whose end date is still ahead is cut short to
								// now; one already ended under the 7-day limit is left as is.
								if(endDate.after(new Date())){

									//Discount has not ended yet but is no longer in the active discounts list, so end it now
									final String enddate = sfd.format(new Date());
									Log.d(TAG, "Removing " + realmDiscount.getNode_title() + " from active discounts by setting enddate..");

									realm.executeTransaction(new Realm.Transaction() {
										@Override
										public void execute(Realm realm) {
											realmDiscount.setEndDate(enddate);
										}
									});
								}
							}
						} catch (Exception e) {
							// A parse error affects only this record; the loop goes on with the
							// rest.
							e.printStackTrace();
						}
					}
				}
			}

			@Override
			public void onFailure(Call<String> call, Throwable t) {
				// On failure the stored discounts stay as they are.
				Log.d(TAG, "Error! Retrieve discounts: " + t.getMessage());
				t.printStackTrace();
			}
		});
	}
}
