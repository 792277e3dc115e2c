/*
 * Home screen for a restaurant shop user: it shows navigation tiles, opens the local Realm
 * database, sends the device push token to the server, and on every start fetches active
 * discounts, open orders and unread announcements. Each fetch is an asynchronous Retrofit call
 * whose callback updates either a badge in the layout or the Realm store. The order and
 * announcement counts are also saved to the AfgeprijsdShop_Preferences shared preferences. The
 * realm field is opened in onCreate before onStart runs, so the discount callback can rely on it.
 * Tile clicks, bound by ButterKnife, start the matching restaurant activity.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.supermarket.DiscountListActivity;
import com.sysavan.afgeprijsdstore.models.Announcement;
import com.sysavan.afgeprijsdstore.models.PlacedOrder;
import com.sysavan.afgeprijsdstore.models.ShopUserObject;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.exceptions.RealmMigrationNeededException;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class RestaurantMainScreen extends SlidingFragmentActivity
{

  ImageButton btnSearch;
  public EditText etSearch;
  /**
   * Returned by ButterKnife.bind in onCreate and released in onDestroy.
   */
  private Unbinder unbinder;
  private static final String TAG = "RestaurantMainScreen";
  private static final String LOGTAG = "RestaurantMainScreen";
  /**
   * Default Realm instance opened in onCreate; the discount callback writes fetched discounts into
   * it and removes or ends stale ones.
   */
  private Realm realm;

  @BindView(R.id.resto_create_discounts)
  RelativeLayout restoCreateDiscounts;
  @BindView(R.id.resto_manage_discounts)
  RelativeLayout restoManageDiscounts;
  @BindView(R.id.resto_add_menu)
  RelativeLayout restoAddMenu;
  @BindView(R.id.resto_put_together_menu)
  RelativeLayout restoPutTogetherMenu;
  @BindView(R.id.resto_menu_overview)
  RelativeLayout restoMenuOverview;
  @BindView(R.id.resto_scan_voucher)
  RelativeLayout restoScanVoucher;
  @BindView(R.id.resto_order_overview)
  RelativeLayout restoOrderOveriew;


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home_restaurants);

    Utils.setUpSlidingMenuResto(this);
    Utils.setSysavanFont(this, (TextView) findViewById(R.id.barcode_scanner_title));
    // Binding has to follow setContentView, because the bound tiles are looked up in the inflated
    // layout.
    unbinder = ButterKnife.bind(this);




    try
    {
      // The default configuration is set before opening, so Realm.getDefaultInstance elsewhere
      // uses the same settings.
      Realm.init(this);
      RealmConfiguration config = new RealmConfiguration.Builder().build();
      Realm.setDefaultConfiguration(config);
      realm = Realm.getDefaultInstance();
    } catch (RealmMigrationNeededException e)
    {
      // When the stored schema no longer matches the models, the database file is deleted and
      // reopened empty. Every cached discount is lost and is refilled by the next discount fetch.
      Realm.init(this);
      RealmConfiguration config = new RealmConfiguration.Builder().build();
      Realm.deleteRealm(config);
      realm = Realm.getDefaultInstance();
    }

    registerPushToken();

    SupermarketObject superMarket = ShopClient.Companion.getAppdata().getSuperMarket();
    // The voucher tile shows only when has_vouchers equals "1", ignoring case. A null or any other
    // value hides it with INVISIBLE, which keeps its space in the layout.
    if (superMarket.getHas_vouchers() != null && superMarket.getHas_vouchers().equalsIgnoreCase("1"))
    {
      restoScanVoucher.setVisibility(View.VISIBLE);
    } else
    {
      restoScanVoucher.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    // The three fetches run again each time the screen becomes visible, so the badges refresh
    // after returning from another activity. The requests run concurrently, and their callbacks
    // can arrive in any order.
    retrieveDiscounts();
    loadOrders();
    loadAnnouncements();
  }

  private void loadOrders()
  {
    // Orders are requested for the supermarket ID of the logged-in shop user held in ShopClient's
    // app data.
    String supermarketID = ShopClient.Companion.getAppdata().getShopUser().getSupermarketID();
    AfgeprijsdApiManager
        .getInstance(RestaurantMainScreen.this)
        .getApi()
        .getActiveOrdersForRestaurant(supermarketID)
        .enqueue(new Callback<String>()
        {
          @Override
          public void onResponse(Call<String> call, Response<String> response)
          {
            parseOrders(response.body());
          }

          @Override
          public void onFailure(Call<String> call, Throwable t)
          {
            t.printStackTrace();
            // Only a timeout refetches; any other failure leaves the badges as they were.
            if (t instanceof SocketTimeoutException)
            {
              // A new call is built through the API manager rather than reusing the failed one.
              loadOrders();
            }
          }
        });
  }

  private void parseOrders(String response)
  {
    Type t = new TypeToken<List<PlacedOrder>>()
    {
    }.getType();
    List<PlacedOrder> orders = new Gson().fromJson(response, t);
    // An error status (no body) or an empty body parses to null and leaves the badges as they were.
    if (orders == null)
    {
      return;
    }
    // The count is stored under "orders" before the badges are updated. For example, 3 orders show
    // "3" in both the home and the menu counters, while 0 hides both containers with GONE.
    int counter = orders.size();
    SharedPreferences prefs = getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE);
    prefs.edit().putInt("orders", counter).apply();
    if (counter == 0)
    {
      findViewById(R.id.order_counter_container).setVisibility(View.GONE);
      findViewById(R.id.menu_order_counter_container).setVisibility(View.GONE);
    } else
    {
      findViewById(R.id.order_counter_container).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.order_counter_text)).setText(String.valueOf(counter));
      findViewById(R.id.menu_order_counter_container).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.menu_order_counter_text)).setText(String.valueOf(counter));
    }
  }


  private void loadAnnouncements()
  {
    // The ID of the last announcement seen defaults to 0 when none has been stored, and it is sent
    // to the server as a string.
    int lastID = getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).getInt("announcement_seen", 0);
    Log.d(LOGTAG, "loadAnnouncements: Last seen announcement is " + lastID);

    AfgeprijsdApiManager.getInstance(this).getApi().getUnreadAnnouncements(String.valueOf(lastID)).enqueue(new Callback<String>()
    {
      @Override
      public void onResponse(Call<String> call, Response<String> response)
      {
        showAnnouncements(response.body());
      }

      @Override
      public void onFailure(Call<String> call, Throwable t)
      {
        Log.e(LOGTAG, "onFailure: Ran into issue: ");
        t.printStackTrace();
        // Unlike loadOrders, this retries only when the timeout is the failure's cause. The call
        // is cloned because a Retrofit Call can be enqueued only once, and this same callback
        // handles the retry.
        if (t.getCause() instanceof SocketTimeoutException)
        {
          call.clone().enqueue(this);
        }
      }
    });
  }

  private void showAnnouncements(String response)
  {
    Type t = new TypeToken<List<Announcement>>()
    {
    }.getType();
    List<Announcement> announcements = new Gson().fromJson(response, t);
    // An error status (no body) or an empty body parses to null and leaves the badge as it was.
    if (announcements == null)
    {
      return;
    }

    // The unread count appears on the badge only when it is positive; for example, 2 announcements
    // display "2". It is stored under "announcements" either way, including 0.
    int size = announcements.size();
    if (size > 0)
    {
      findViewById(R.id.lay_new_announcements).setVisibility(View.VISIBLE);
      ((TextView) findViewById(R.id.tv_announces_no)).setText(String.valueOf(size));
    } else
    {
      findViewById(R.id.lay_new_announcements).setVisibility(View.GONE);
    }
    getSharedPreferences("AfgeprijsdShop_Preferences", MODE_PRIVATE).edit().putInt("announcements", size).apply();
  }


  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void attachBaseContext(Context newBase)
  {
    // Wrapping the base context lets Calligraphy apply custom fonts to the views this activity
    // inflates.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }


  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Clears the bound tile fields and their click listeners; unbinding a second time throws.
    unbinder.unbind();
  }

  private void registerPushToken()
  {
    // The current Firebase instance ID token is formatted into the JSON template from string
    // resources and sent as an update to the logged-in user's record.
    String refreshedToken = FirebaseInstanceId.getInstance().getToken();
    ShopUserObject user = ShopClient.Companion.getAppdata().getShopUser();
    String pushTokenJson = String.format(getResources().getString(R.string.user_update_pushtoken_json), "" + refreshedToken);
    Log.d(LOGTAG, "registerPushToken: Sending push token to server");
    AfgeprijsdApiManager.getInstance(this).getApi().updateUser(user.getUid(), pushTokenJson).enqueue(new Callback<String>()
    {
      // The response is ignored; only failures are handled.
      @Override
      public void onResponse(Call<String> call, Response<String> response)
      {
      }

      @Override
      public void onFailure(Call<String> call, Throwable t)
      {
        t.printStackTrace();
        // Either a timeout wrapped as the cause or a direct socket timeout retries by calling this
        // method again, which reads the token afresh.
        if (t.getCause() instanceof TimeoutException || t instanceof SocketTimeoutException)
        {
          registerPushToken();
        }
      }
    });
  }

  @OnClick(R.id.resto_create_discounts)
  public void onRestoCreateDiscountsClicked(View view)
  {
    Log.d(LOGTAG, "onRestoCreateDiscountsClicked: Clicked");
    Intent intent = new Intent(this, ChooseMenuForDiscountActivity.class);
    startActivity(intent);

  }

  @OnClick(R.id.resto_order_overview)
  public void onOrderOverviewClicked()
  {
    Log.d(LOGTAG, "onRestoManageDiscountsClicked: Click");
    Intent intent = new Intent(this, CurrentOrdersActivity.class);
    startActivity(intent);
  }

  @OnClick(R.id.resto_manage_discounts)
  public void onRestoManageDiscountsClicked()
  {
    Log.d(LOGTAG, "onRestoManageDiscountsClicked: Click");
    // The discount list screen from the supermarket package is reused here, with the overviewOnly
    // extra set to false.
    Intent intent = new Intent(this, DiscountListActivity.class);
    intent.putExtra("overviewOnly", false);
    startActivity(intent);
  }

  @OnClick(R.id.resto_add_menu)
  public void onRestoAddMenuClicked()
  {
    Log.d(LOGTAG, "onRestoAddMenuClicked: Click");
    // Shops whose can_use_percentages is "1", ignoring case, get the creation screen with
    // percentage support. A null or any other value gets the plain one.
    if (ShopClient.Companion.getAppdata().getSuperMarket().getCan_use_percentages() != null && ShopClient.Companion.getAppdata().getSuperMarket().getCan_use_percentages().equalsIgnoreCase("1"))
    {
      Log.d(LOGTAG, "onRestoManageDiscountsClicked: Click");
      Intent intent = new Intent(this, RestaurantCreateMenuOrItemScreenWithPercentage.class);
      startActivity(intent);
    } else
    {
      Log.d(LOGTAG, "onRestoManageDiscountsClicked: Click");
      Intent intent = new Intent(this, RestaurantCreateMenuOrItemScreen.class);
      startActivity(intent);
    }
  }

  @OnClick(R.id.resto_put_together_menu)
  public void onRestoPutTogetherMenuClicked()
  {
    Log.d(LOGTAG, "onRestoPutTogetherMenuClicked: Click");
    Intent intent = new Intent(this, SelectIngredientsForMenuActivity.class);
    startActivity(intent);
  }

  @OnClick(R.id.resto_menu_overview)
  public void onRestoMenuOverviewClicked()
  {
    Log.d(LOGTAG, "onRestoMenuOverviewClicked: Click");
    Intent intent = new Intent(this, ManageMenusAndIngredientsActivity.class);
    startActivity(intent);
  }

  @OnClick(R.id.resto_scan_voucher)
  public void onRestoScanVoucher()
  {
    Log.d(LOGTAG, "onRestoScanVoucher: Click");
    Intent intent = new Intent(this, RestaurantScanVoucherActivity.class);
    startActivity(intent);
  }

  private void retrieveDiscounts()
  {
    Log.e(LOGTAG, "retrieveDiscounts: Retrieving discounts");
    // The request carries a Basic authorization header built from Utils.getEncodedUserAndPass, the
    // shop user's supermarket ID and a fixed "1" argument.
    Call<String> call = AfgeprijsdApiManager.getInstance(RestaurantMainScreen.this).getApi().getActiveDiscountsNew("Basic " + Utils.getEncodedUserAndPass(), ShopClient.Companion.getAppdata().getShopUser().getSupermarketID(), "1");

    Log.d(LOGTAG, "retrieveDiscounts: Using new");
    call.enqueue(new Callback<String>()
    {
      @Override
      public void onResponse(Call<String> call, Response<String> response)
      {
        final String resp = response.body();

        // A null body from an error status, or a body of two characters or fewer such as "[]",
        // skips both the upsert and the cleanup. The stored discounts then stay unchanged.
        if (resp != null)
        {
          if (resp.length() > 2)
          {
            // Empty arrays are sent as "[]"; they are turned into empty strings before parsing
            final String respCleaned = resp.replace("[]", "\"\"");

            final Type listType = new TypeToken<List<RealmDiscount>>()
            {
            }.getType();

            List<RealmDiscount> discountFromJson = new Gson().fromJson(respCleaned, listType);
            realm.beginTransaction();
            // copyToRealmOrUpdate inserts new discounts and overwrites stored ones with the same
            // primary key, all within this one transaction.
            realm.copyToRealmOrUpdate(discountFromJson);
            realm.commitTransaction();

            // Every stored discount, including the ones just written, is then checked against the
            // server list.
            final RealmResults<RealmDiscount> realmDiscounts = realm.where(RealmDiscount.class).findAll();


            for (final RealmDiscount realmDiscount : realmDiscounts)
            {
              Log.d(LOGTAG, realmDiscount.toString());
              boolean found = false;
              for (RealmDiscount businessObjectDiscount : discountFromJson)
              {
                // Discounts match by nid, ignoring case. For example, with stored nids 10, 11 and
                // 12 and a server list of 10 and 12, only 11 is handled below.
                if (businessObjectDiscount.getNid().equalsIgnoreCase(realmDiscount.getNid()))
                {
                  found = true;
                }
              }

              // Stored discounts no longer returned by the server are deleted or ended
              if (!found)
              {
                // End dates are read as yyyy-MM-dd HH:mm:ss. A value that fails to parse throws
                // and is caught below, which leaves that discount untouched.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try
                {
                  Date date = formatter.parse(realmDiscount.getEndDate());
                  // A discount for which Utils.getDateDiff, from its end date to now, reports 7
                  // days or more is deleted. One whose end date is still in the future is ended
                  // now. Any other is kept unchanged.
                  if (Utils.getDateDiff(date, new Date(), TimeUnit.DAYS) >= 7)
                  {
                    Log.d(LOGTAG, "Deleting " + realmDiscount.getNode_title() + " from database");
                    realm.executeTransaction(new Realm.Transaction()
                    {
                      @Override
                      public void execute(Realm realm)
                      {
                        realmDiscount.deleteFromRealm();
                      }
                    });
                  } else if (formatter.parse(realmDiscount.getEndDate()).after(new Date()))
                  {
                    // The new end date uses the same pattern it was parsed with, so later parses
                    // of it succeed.
                    final String enddate = formatter.format(new Date());
                    Log.d(LOGTAG, "Removing " + realmDiscount.getNode_title() + " from active discounts by setting enddate.." );

                    realm.executeTransaction(new Realm.Transaction()
                    {
                      @Override
                      public void execute(Realm realm)
                      {
                        realmDiscount.setEndDate(enddate);
                      }
                    });
                  }
                } catch (Exception e)
                {
                  e.printStackTrace();
                }
              }
            }
          }
        }
      }

      @Override
      public void onFailure(Call<String> call, Throwable t)
      {
        // Failures are only logged, with no retry, so the stored discounts stay as they were.
        Log.d(LOGTAG, "Error! Retrieve discounts: " + t.getMessage());
        t.printStackTrace();
      }
    });
  }

}
