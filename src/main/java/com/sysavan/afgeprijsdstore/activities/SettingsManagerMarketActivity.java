/*
 * Lets a manager pick a store chain and then one of its stores, and saves that choice to the
 * user's account on the server. The chain list is read from JSON cached in preferences under
 * "mngr_markets" and sorted by name. Tapping a chain swaps the same ListView over to that chain's
 * stores. Tapping a store sends two updateUser requests in sequence, chain first and then store.
 * After both succeed, the user is logged in again with the stored credentials, cached products and
 * discounts are cleared, and processFinish closes the screen. selectedChain and selectedMarket
 * carry the taps from the click listeners to the requests.
 */
package com.sysavan.afgeprijsdstore.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.LogInShopUserTask;
import com.sysavan.afgeprijsdstore.models.ManagerMarketChain;
import com.sysavan.afgeprijsdstore.models.ShopUserObject;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.slidingmenu.lib.app.SlidingListActivity;

import io.realm.Realm;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import nl.sysavan.gdprcompliance.GDPRHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsManagerMarketActivity extends SlidingListActivity implements AsyncResponse {
    TextView screenTitle;
    ListView lv;
    /**
     * Parsed in setUpList and sorted in place. List positions from both listeners index into this
     * sorted order.
     */
    ArrayList<ManagerMarketChain> chains;
    private AfgeprijsdApiManager manager;
    ProgressDialog mDialog;
    private static final String TAG = "SettingPage";
    /**
     * An index into chains, not a chain ID. storeClicker uses it to find the store list that was
     * tapped.
     */
    private int selectedChain;

    /**
     * The market ID of the tapped store, which selectStore puts into its request.
     */
    private int selectedMarket;
    boolean do_refresh = true;

    ManagerChainAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so the Calligraphy fonts apply to this screen's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_list);
        Utils.setUpSlidingMenu(this);
        screenTitle = (TextView) findViewById(R.id.screen_header_title);
        lv = this.getListView();
        screenTitle.setText(R.string.settings);
        manager = AfgeprijsdApiManager.getInstance(this);

        // The layout is the discount list layout, and its edit control has no use on this screen.
        findViewById(R.id.tv_edit).setVisibility(View.GONE);

        // Both listeners must exist before setUpList runs, because setUpList attaches chainClicker
        // to the list.
        chainClicker = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedChain = position;
                Log.d(TAG, "onItemClick: Clicked chain " + chains.get(position).getChainName());
                // The position matches chains because ManagerChainAdapter shows the list in the
                // same sorted order.
                setUpStores(position);
            }
        };

        storeClicker = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the selected chain's getStores(), since setUpStores copies
                // them without reordering.
                selectedMarket = chains.get(selectedChain).getStores().get(position).getMktID();
                Log.d(TAG, "onItemClick: Clicked store " + chains.get(selectedChain).getStores().get(position).getMarket());
                // selectChain sends the chain ID first, and only its success leads to selectStore
                // sending selectedMarket.
                selectChain(selectedChain);
            }

        };

        setUpList();


    }

    private void selectChain(int selectedChain) {
        // The dialog stays up through both updates and the re-login. It is dismissed when an
        // update fails or in processFinish.
        mDialog = ProgressDialog.show(this,"","Accountgegevens aanpassen....",true);
        // The dialog content is replaced with a custom layout, so the message is set again on that
        // layout's progress_text view.
        mDialog.setContentView(R.layout.transparentdialog_withtitle);
        TextView tv = (TextView) mDialog.findViewById(R.id.progress_text);
        tv.setText("Accountgegevens aanpassen...");

        // Dismissing the dialog by hand does not cancel the requests already under way.
        mDialog.setCancelable(true);

        ShopUserObject user = ShopClient.Companion.getAppdata().getShopUser();
        String tempJSON_user_params = getResources().getString(R.string.user_update_superchain_json);
        // The chain ID is turned into a string and formatted into the JSON template from
        // resources.
        String userJSON = String.format(tempJSON_user_params,chains.get(selectedChain).getChainID()+"");

        Log.d(TAG, "selectChain: sending the following: " + userJSON);

        // Retrofit calls onResponse for any HTTP reply, error statuses included, so a rejected
        // update is handed on to onFailure, which reports it as a network error.
        manager.getApi().updateUser(user.getUid(),userJSON).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // The store update is sent only after the chain update has succeeded, so the two
                // requests never overlap.
                selectStore();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(SettingsManagerMarketActivity.this,"Er ging iets mis bij het aanpassen. Probeer nogmaals.",Toast.LENGTH_SHORT).show();
                mDialog.dismiss();
            }
        });


    }

    private void selectStore() {
        ShopUserObject user = ShopClient.Companion.getAppdata().getShopUser();
        String tempJSON_user_params = getResources().getString(R.string.user_update_supermarket_json);
        String userJSON = String.format(tempJSON_user_params,selectedMarket+"");
        Log.d(TAG, "selectStore: sending the following: " + userJSON);

        manager.getApi().updateUser(user.getUid(),userJSON).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // This activity is passed as the AsyncResponse, so its processFinish dismisses the
                // dialog and closes the screen once the login task reports back.
                LogInShopUserTask logInShopUserTask = new LogInShopUserTask(SettingsManagerMarketActivity.this, SettingsManagerMarketActivity.this, 0);
                SharedPreferences prefs = ShopClient.Companion.getPrefs();
                // Credentials come from the app preferences, with empty strings when none are
                // stored.
                String login = prefs.getString("username", "");
                String password = prefs.getString("password", "");
                logInShopUserTask.execute(login, password);


                    // Clear cached products and discounts for the newly selected store
                    ShopClient.Companion.getAppdata().setProducts(new ArrayList<>());
                    ShopClient.Companion.getAppdata().setDiscounts(new ArrayList<>());
                    // Every RealmDiscount row is deleted in a single transaction on the default
                    // Realm.
                    Realm realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    realm.where(RealmDiscount.class).findAll().deleteAllFromRealm();
                    realm.commitTransaction();


            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Toast.makeText(SettingsManagerMarketActivity.this,"Er ging iets mis bij het aanpassen. Probeer nogmaals.",Toast.LENGTH_SHORT).show();
                mDialog.dismiss();
            }
        });


    }

    /**
     * Both listeners are assigned in onCreate and swapped on the shared ListView as the user moves
     * from chains to stores.
     */
    private AdapterView.OnItemClickListener chainClicker;
    private AdapterView.OnItemClickListener storeClicker;


    @Override
    protected void onPause() {
        super.onPause();
        // The shared app state is saved whenever the screen is paused.
        ShopClient.Companion.saveState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(GDPRHelper.canUseAnalytics(this)) {
            EasyTracker.getInstance(this).activityStart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();



    }

    private void setUpList() {
        ShopClient app = (ShopClient)getApplication();

        SharedPreferences prefs = app.getPreferences();
        // A missing value gives an empty string, which Gson parses to null, so that case takes the
        // warning branch below.
        String json_data = prefs.getString("mngr_markets", "");
        Log.d(TAG, "setUpList: Loading json: " + json_data);

        Type type = new TypeToken<ArrayList<ManagerMarketChain>>() {}.getType();
        Gson gson = new Gson();
        chains = gson.fromJson(json_data, type);

                if (chains != null && chains.size() > 0) {

                    // Case-insensitive sort by name, so "aldi" sorts before "Jumbo". The click
                    // listeners depend on this order matching the adapter.
                    Collections.sort(chains, new Comparator<ManagerMarketChain>() {
                        @Override
                        public int compare(ManagerMarketChain lhs, ManagerMarketChain rhs) {
                            return lhs.getChainName().compareToIgnoreCase(rhs.getChainName());
                        }
                    });

                    adapter = new ManagerChainAdapter(this, chains);
                    lv.setAdapter(adapter);
                    lv.setOnItemClickListener(chainClicker);


                } else {
                    Toast.makeText(app, R.string.error_loading_manager_markets_warning, Toast.LENGTH_SHORT).show();
                }


    }

    private void setUpStores(int chain_position) {
        // The stores are copied into a new list in their stored order, so a tap position maps
        // straight back to getStores().
        ArrayList<ManagerMarketChain.StoresBean> stores = new ArrayList();
        stores.addAll(chains.get(chain_position).getStores());
        ManagerStoreAdapter storeadapter = new ManagerStoreAdapter(this, stores);
        // The same ListView is reused, and switching the listener makes the next tap select a
        // store instead of a chain.
        lv.setAdapter(storeadapter);
        lv.setOnItemClickListener(storeClicker);

    }



    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void processFinish(String output, int message) {
        // The login output and message code are not used. Reaching this callback is enough to end
        // the flow.
        mDialog.dismiss();
        Toast.makeText(SettingsManagerMarketActivity.this,"Gegevens aangepast!",Toast.LENGTH_SHORT).show();
        this.finish();
    }

    /**
     * Shows one row per chain with its name, using ViewHolder to avoid repeated lookups in
     * recycled rows.
     */
    private class ManagerChainAdapter extends ArrayAdapter<ManagerMarketChain> {

        private LayoutInflater vi;
        private ArrayList<ManagerMarketChain> items;

        public ManagerChainAdapter(Context context, ArrayList<ManagerMarketChain> items) {
            super(context, 0, items);
            this.items = items;
            vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            // A row is inflated only when there is no recycled view to reuse. A recycled row
            // already carries its holder as its tag.
            if (v == null) {

                v = vi.inflate(R.layout.manager_chain_item, parent, false);

                holder = new ViewHolder();

                holder.chainTitle = (TextView) v.findViewById(R.id.chain_title);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.chainTitle.setText(items.get(position).getChainName());
            return v;
        }

    }

    /**
     * Shows the stores of one chain with name, address, and zipcode plus city in each row.
     */
    private class ManagerStoreAdapter extends ArrayAdapter<ManagerMarketChain.StoresBean> {

        private LayoutInflater vi;
        private ArrayList<ManagerMarketChain.StoresBean> items;
        private Context context;

        public ManagerStoreAdapter(Context context, ArrayList<ManagerMarketChain.StoresBean> items) {
            super(context, 0, items);
            this.context = context;
            this.items = items;
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder;

            if (v == null) {
                v = vi.inflate(R.layout.manager_store_item, parent, false);
                holder = new ViewHolder();
                // The holder's chainTitle field is reused here for the store name.
                holder.chainTitle = (TextView) v.findViewById(R.id.store_title);
                holder.storeaddress = (TextView) v.findViewById(R.id.store_address);
                holder.storezipcity = (TextView) v.findViewById(R.id.store_zipcity);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.chainTitle.setText(items.get(position).getMarket());
            holder.storeaddress.setText(items.get(position).getAddress());
            // Zipcode and city are joined with a single space on one line.
            holder.storezipcity.setText(items.get(position).getZipcode() +" "+ items.get(position).getCity());

            return v;
        }
    }

    /**
     * Shared by both adapters. Chain rows fill only chainTitle, while store rows fill all three
     * fields.
     */
    static class ViewHolder {
        TextView chainTitle;
        TextView storeaddress;
        TextView storezipcity;
    }




}
