/*
 * Shows the restaurant's active orders as a list under a sliding side menu. onCreate requests the
 * orders for the supermarket ID of the shop user in the shared ShopClient data; parseOrders turns
 * the response body into PlacedOrder objects with Gson, hands them to a FastAdapter, and hides the
 * progress bar. A timeout refetches while the screen is still open, and any other failure, or a
 * body that parses to null, hides the progress bar and shows an error toast.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.models.PlacedOrder;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CurrentOrdersActivity extends SlidingFragmentActivity {
    private static final String TAG = "CurrentOrdersActivity";
    @BindView(R.id.screen_header_title)
    TextView screenHeaderTitle;
    private Unbinder unbinder;
    @BindView(R.id.choose_menu_recyclerview)
    RecyclerView ordersRecyclerview;
    @BindView(R.id.load_orders_progress)
    ProgressBar loadOrdersProgress;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_current_orders);
        Utils.setUpSlidingMenu(this);
        unbinder = ButterKnife.bind(this);

        // A RecyclerView lays out no rows without a layout manager; this one gives a vertical
        // list.
        ordersRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        loadOrders();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void loadOrders() {
        // Read from the app-wide ShopClient data, so a shop user must be set there before this
        // screen opens.
        String supermarket_id = ShopClient.Companion.getAppdata().getShopUser().getSupermarketID();
        Call<String> call = AfgeprijsdApiManager.getInstance(this).getApi().
                getActiveOrdersForRestaurant(supermarket_id);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull final Response<String> response) {
                // Every HTTP response, successful or not, goes to parseOrders, which decides
                // whether it holds orders.
                parseOrders(response.body());
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                t.printStackTrace();
                // Only a timeout refetches, with a toast, while the screen is still open. Any other
                // failure ends the loading with a message.
                if (!(t instanceof SocketTimeoutException)) {
                    loadOrdersProgress.setVisibility(View.GONE);
                    Toast.makeText(CurrentOrdersActivity.this, R.string.not_connected, Toast.LENGTH_LONG).show();
                } else if (!isFinishing()) {
                    loadOrders();
                    Toast.makeText(CurrentOrdersActivity.this, R.string.loading_long_message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void parseOrders(String ordersJson) {
        // The TypeToken keeps the generic List<PlacedOrder> type, which Gson needs to build
        // PlacedOrder elements instead of plain maps.
        Type listType = new TypeToken<List<PlacedOrder>>() {
        }.getType();

        List<PlacedOrder> orders = new Gson().fromJson(ordersJson, listType);
        // An error status (no body) or an empty body parses to null.
        if (orders == null) {
            loadOrdersProgress.setVisibility(View.GONE);
            Toast.makeText(this, R.string.error_loading_orders, Toast.LENGTH_LONG).show();
            return;
        }
        for (PlacedOrder po : orders) {
            // Each parsed order is written to the debug log before being shown.
            Log.d(TAG, "parseOrders: Found order " + po.toString());
        }
        // A fresh adapter is built on every load, replacing any earlier list.
        ItemAdapter<PlacedOrder> orderAdapter = new ItemAdapter<>();
        FastAdapter<PlacedOrder> fastAdapter = FastAdapter.with(orderAdapter);
        ordersRecyclerview.setAdapter(fastAdapter);
        // A list with zero orders still attaches an empty adapter and hides the progress bar, with
        // no message shown.
        orderAdapter.add(orders);
        loadOrdersProgress.setVisibility(View.GONE);
    }
}
