/*
 * Shows the current store's restaurant menus in a list, lets the user filter them by title, and
 * opens a discount-creation screen for the menu that is tapped. onCreate binds the views, sets up
 * the sliding menu and starts loadMenus, which asks the API for the store's menus in the
 * background. On success, parseMenus turns the JSON into models, builds the ItemAdapter and
 * FastAdapter, and fills the RecyclerView. The itemAdapter field is shared with the search
 * listener, which does nothing until parseMenus has set it. A failed request is reissued on
 * timeout; any other failure hides the progress bar and shows a toast.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.RestaurantMenuModel;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.IItemAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.listeners.ItemFilterListener;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The activity is registered as the filter listener for itemAdapter, but both callbacks are empty,
 * so filtering changes only the list contents.
 */
public class ChooseMenuForDiscountActivity extends SlidingFragmentActivity implements ItemFilterListener {

    private static final String TAG = "ChooseMenuForDiscountAc";
    /**
     * Holds the binding returned by ButterKnife.bind in onCreate; its unbind() nulls the four view
     * fields below.
     */
    private Unbinder unbinder;

    @BindView(R.id.choose_menu_recyclerview)
    RecyclerView chooseMenuRecyclerview;

    @BindView(R.id.load_orders_progress)
    ProgressBar loadOrdersProgress;

    @BindView(R.id.activity_home_search_btn)
    ImageButton searchButton;

    @BindView(R.id.discount_search)
    SearchView searchView;

    /**
     * Stays null until parseMenus builds it from a successful response, so typing before the menus
     * arrive does nothing.
     */
    private ItemAdapter itemAdapter;
    /**
     * The pending filter task; each keystroke cancels it and schedules a new one.
     */
    private Timer timer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_restaurant_choose_menu_for_discount);
        // bind must run after setContentView because it looks the views up in the inflated layout;
        // every @BindView field is null before this line.
        this.unbinder = ButterKnife.bind(this);
        Utils.setUpSlidingMenu(this);

        chooseMenuRecyclerview.setLayoutManager(new LinearLayoutManager(this));

        // loadMenus is asynchronous and returns at once; the list is filled later, in parseMenus.
        loadMenus();

        // Keeps the field expanded as a text box whenever it is visible, instead of collapsing to
        // an icon.
        searchView.setIconifiedByDefault(false);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the search field; showing it also requests focus so the user can type
                // right away.
                if (searchView.getVisibility() == View.GONE) {
                    searchView.setVisibility(View.VISIBLE);
                    searchView.requestFocusFromTouch();
                } else {
                    searchView.setVisibility(View.GONE);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                if (itemAdapter != null) {
                    // Debounce filtering while the user is typing
                    if (timer != null) {
                        timer.cancel();
                    }
                    // Example: typing "p", "pi" and "piz" less than 200 ms apart cancels the first
                    // two timers, so only "piz" is filtered, 200 ms after the last key. A fresh
                    // Timer is needed because a cancelled Timer cannot schedule again.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            itemAdapter.filter(query);
                        }
                    }, 200);
                }

                return false;
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that its custom-font handling applies to the
        // views of this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void loadMenus() {

        // The store whose menus are shown comes from the app-wide data; its nid is the key sent to
        // the API.
        SupermarketObject supermarketObject = ShopClient.Companion.getAppdata().getSuperMarket();

        AfgeprijsdApiManager.getInstance(this).getApi().getMenusFromRestaurant(supermarketObject.getNid()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A non-2xx response goes to onFailure as an HttpException. That is not a timeout,
                // so it ends loading with the error toast.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                parseMenus(response.body());
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Only a timed-out request is reissued, while the screen is open, and the toast
                // tells the user that loading takes longer than expected. Any other failure ends
                // the loading and says so.
                if (t instanceof SocketTimeoutException && !isFinishing()) {
                    loadMenus();
                    Toast.makeText(ChooseMenuForDiscountActivity.this, "Het laden duurt langer dan verwacht, een moment geduld.", Toast.LENGTH_SHORT).show();
                } else {
                    loadOrdersProgress.setVisibility(View.GONE);
                    Toast.makeText(ChooseMenuForDiscountActivity.this, R.string.error_loading_data_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    private void parseMenus(String json) {

        Type menuListType = new TypeToken<List<RestaurantMenuModel>>() {
        }.getType();
        // A null body, or one of five characters or fewer such as "[]" (2), counts as no menus. No
        // adapter is created and search stays inactive, but the progress bar is still hidden
        // below.
        if (!(json == null || json.length() <= 5)) {
            // Empty arrays are replaced by empty strings before parsing
            json = json.replaceAll("\\[\\]", "\"\"");
            // Gson builds the list from the TypeToken type above; a body that is not a JSON array
            // of menu objects makes fromJson throw here.
            final List<RestaurantMenuModel> menuModelList = new Gson().fromJson(json, menuListType);

            for (RestaurantMenuModel mm : menuModelList) {
                Log.d(TAG, "parseMenus: Found order " + mm.toString());
            }

            itemAdapter = new ItemAdapter();
            // Case-insensitive substring match on the node title; an empty query matches every
            // title, because any string contains "".
            itemAdapter.getItemFilter().withFilterPredicate(new IItemAdapter.Predicate<RestaurantMenuModel>() {
                @Override
                public boolean filter(RestaurantMenuModel item, CharSequence constraint) {
                    return (item.getNodeTitle().toLowerCase().contains(constraint.toString().toLowerCase()));
                }
            });

            itemAdapter.getItemFilter().withItemFilterListener(this);

            // FastAdapter wraps itemAdapter and is what the RecyclerView receives; items added to
            // itemAdapter later show through it.
            FastAdapter fastAdapter = FastAdapter.with(itemAdapter);

            fastAdapter.withSelectable(true);
            fastAdapter.withOnClickListener(new OnClickListener<RestaurantMenuModel>() {
                @Override
                public boolean onClick(View v, IAdapter<RestaurantMenuModel> adapter, RestaurantMenuModel item, int position) {
                    Log.d(TAG, "onClick: Clicked item " + item.toString());

                    SupermarketObject supermarketObject = ShopClient.Companion.getAppdata().getSuperMarket();

                    Intent intent;

                    // Only a can_use_percentages value of "1", in any case, opens the percentage
                    // screen; null or any other value opens the plain discount screen.
                    if (supermarketObject.getCan_use_percentages() != null && supermarketObject.getCan_use_percentages().equalsIgnoreCase("1")) {
                        intent = new Intent(ChooseMenuForDiscountActivity.this, MenuCreateDiscountWithPercentageActivity.class);
                    } else {
                        intent = new Intent(ChooseMenuForDiscountActivity.this, MenuCreateDiscountActivity.class);
                    }
                    // The tapped model is passed whole under the key menu_item.
                    intent.putExtra("menu_item", item);
                    startActivity(intent);

                    return true;
                }
            });

            chooseMenuRecyclerview.setAdapter(fastAdapter);

            // Items are added after the filter and click listener are set up, so both apply from
            // the first item.
            itemAdapter.add(menuModelList);
        }
        // Runs for both parsed and skipped bodies and ends the loading state.
        loadOrdersProgress.setVisibility(View.GONE);
    }


    @Override
    public void itemsFiltered(CharSequence constraint, List results) {

    }

    @Override
    public void onReset() {

    }
}
