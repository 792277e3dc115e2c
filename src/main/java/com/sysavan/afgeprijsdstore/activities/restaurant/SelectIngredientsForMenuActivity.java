/*
 * Loads the chain's products from the server as JSON, shows them as a checkable list, and passes
 * the checked ones on to a follow-up screen for building a menu or a box. onCreate binds the views
 * before starting the asynchronous request, whose callback fills menuIngredients and only then
 * attaches the adapter. The adapter reports each checkbox change back through onSelectIngredient,
 * which keeps selectedIngredients and the count label in step. On save, the selection is flattened
 * into comma-joined id and title strings, and the store's can_use_percentages setting decides
 * whether to open the percentage screen directly or ask in a dialog first.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.activities.restaurant.adapters.MenuIngredientsAdapter;
import com.sysavan.afgeprijsdstore.activities.restaurant.interfaces.IngredientSelectionInterface;
import com.sysavan.afgeprijsdstore.models.ProductObject;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Get the list of products by using an endpoint called from the servers.
 * Using a custom made recycler list, we display a list of choosable ingredients/products which we want to create a menu from.
 * Then we load the data of the selected ingredients into the menu or new box.
 */
public class SelectIngredientsForMenuActivity extends SlidingFragmentActivity implements IngredientSelectionInterface {

    private static final String LOGTAG = "CreateMenuFromIngredien";
    private static final String TAG = "SelectIngredientsForMen";
    Unbinder unbinder;
    @BindView(R.id.create_menu_recyclerview)
    RecyclerView createMenuRecyclerview;
    @BindView(R.id.create_menu_save)
    AppCompatButton createMenuSave;
    @BindView(R.id.menu_items_selected)
    TextView selectedItemsTV;

    /**
     * Holds the products the user has checked, in the order they were checked; it is filled and
     * emptied only through onSelectIngredient.
     */
    private ArrayList<ProductObject> selectedIngredients = new ArrayList<>();
    /**
     * All products returned by the server; the adapter is given this same list, so each entry
     * carries its own checked flag across view recycling.
     */
    ArrayList<ProductObject> menuIngredients = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_select_ingredients_for_menu);
        Utils.setUpSlidingMenu(this);
        // Must run after setContentView so the layout's views exist; the returned Unbinder is
        // released in onDestroy.
        unbinder = ButterKnife.bind(this);

        // The request is asynchronous, so the list stays empty until the response arrives.
        getProductsFromRestaurant();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbinder.unbind();
    }

    private void getProductsFromRestaurant() {
        SupermarketObject sm = ShopClient.Companion.getAppdata().getSuperMarket();
        Log.d(TAG, "getProductsFromRestaurant: Chain id is "+sm.getChainID());
        // The body comes back as a raw string and is parsed by hand in onResponse.
        Call<String> productsCall = AfgeprijsdApiManager.getInstance(this).getApi().getProductsFromChain(sm.getChainID());

        productsCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> cmResponse) {
                // A non-2xx reply is routed into onFailure as an HttpException, which is not a
                // timeout, so it shows the error toast and does not retry.
                if (!cmResponse.isSuccessful()) {
                    onFailure(call, new HttpException(cmResponse));
                    return;
                }
                try {
                    // Expects a JSON array of objects that each have node_title and nid; a missing
                    // key or a non-array body throws, is caught below, and leaves the adapter
                    // unset, so no list is shown.
                    JSONArray response = new JSONArray(cmResponse.body());
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject productJson = response.getJSONObject(i);
                        ProductObject ingredient = new ProductObject();
                        ingredient.setNode_title(productJson.getString("node_title"));
                        ingredient.setNid(productJson.getString("nid"));
                        menuIngredients.add(ingredient);
                    }
                    // The adapter is attached only after every item has been parsed.
                    setUpAdapter();
                } catch(Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(LOGTAG, "onFailure: Shit's fucking up.");
                // Only a timeout retries, while the screen is open; any other failure says the
                // products could not be loaded.
                if (t instanceof SocketTimeoutException && !isFinishing()) {
                    // Reissues the whole request; a timeout added no items, so menuIngredients is
                    // not doubled. There is no retry cap, so repeated timeouts keep retrying until
                    // the activity is finishing.
                    getProductsFromRestaurant();
                    Toast.makeText(SelectIngredientsForMenuActivity.this, "Het laden duurt langer dan verwacht, een moment geduld.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SelectIngredientsForMenuActivity.this, R.string.error_loading_data_warning, Toast.LENGTH_SHORT).show();
                }
                t.printStackTrace();
            }
        });
    }

    private void setUpAdapter() {
        createMenuRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        createMenuRecyclerview.setAdapter(new MenuIngredientsAdapter(menuIngredients, this));
        createMenuRecyclerview.setHasFixedSize(true);
    }

    @Override
    public void onSelectIngredient(ProductObject product, boolean isChecked) {
        Log.d(LOGTAG, "onSelectIngredient: Selected product "+product.getNode_title());
        // True adds the product and false removes its first equal entry; the adapter calls this
        // only on a real checkbox change, so rebinding a row does not add the product twice.
        if (isChecked) {
            selectedIngredients.add(product);
        } else
            selectedIngredients.remove(product);

        Log.d(LOGTAG, "onSelectIngredient: Size of products list is " + selectedIngredients.size());
        selectedItemsTV.setText("Aantal ingrediënten in menu: " + selectedIngredients.size());
    }

    @OnClick(R.id.create_menu_save)
    public void clickMenuSave() {
        // Stopping here means the substring calls below never see an empty string, where length()
        // - 1 would be -1.
        if (selectedIngredients.isEmpty()) {
            Toast.makeText(this, "Kies eerst de ingrediënten voor het menu.", Toast.LENGTH_SHORT).show();
            return;
        }
        String menuItemIds = "";
        String menuItemTitles = "";

        // For two products with nid 12 and 34 titled A and B, the ids become "12,34," and the
        // titles become "A,\nB,\n".
        for (ProductObject ingredient : selectedIngredients) {
            menuItemIds += ingredient.getNid() + ",";
            menuItemTitles += ingredient.getNode_title() + ",\n";
        }

        // Any non-null value other than "0" (ignoring case) skips the dialog and goes straight to
        // the percentage screen; null or "0" asks the user.
        if (ShopClient.Companion.getAppdata().getSuperMarket().getCan_use_percentages() != null && !ShopClient.Companion.getAppdata().getSuperMarket().getCan_use_percentages().equalsIgnoreCase("0")) {
            Intent pctIntent = new Intent(SelectIngredientsForMenuActivity.this, CreateMenuWithPercentageFromIngredientsActivity.class);
            // Dropping one character removes the trailing comma from the ids, giving "12,34", but
            // removes only the final newline from the titles, giving "A,\nB,".
            pctIntent.putExtra("chosen_titles", menuItemTitles.substring(0, menuItemTitles.length() - 1));
            pctIntent.putExtra("chosen_ids", menuItemIds.substring(0, menuItemIds.length() - 1));
            startActivity(pctIntent);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(SelectIngredientsForMenuActivity.this);
            // Final copies let the anonymous click listeners below capture the strings.
            final String finalMenuItemTitles = menuItemTitles;
            final String finalMenuItemIds = menuItemIds;

            alert.setMessage("Wil je deze ingrediënten gebruiken in een nieuw (herbruikbaar) menu, of in een NoFoodWasted box?")
                    .setPositiveButton("Nieuw menu", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Picks the percentage screen when the setting reads "1", and
                            // otherwise the plain menu screen; both get the same two extras.
                            if (ShopClient.Companion.getAppdata().getSuperMarket().getCan_use_percentages() != null && ShopClient.Companion.getAppdata().getSuperMarket().getCan_use_percentages().equalsIgnoreCase("1")) {
                                Intent i = new Intent(SelectIngredientsForMenuActivity.this, CreateMenuWithPercentageFromIngredientsActivity.class);
                                i.putExtra("chosen_titles", finalMenuItemTitles.substring(0, finalMenuItemTitles.length() - 1));
                                i.putExtra("chosen_ids", finalMenuItemIds.substring(0, finalMenuItemIds.length() - 1));
                                startActivity(i);
                            } else {
                                Intent i = new Intent(SelectIngredientsForMenuActivity.this, CreateMenuFromIngredientsActivity.class);
                                i.putExtra("chosen_titles", finalMenuItemTitles.substring(0, finalMenuItemTitles.length() - 1));
                                i.putExtra("chosen_ids", finalMenuItemIds.substring(0, finalMenuItemIds.length() - 1));
                                startActivity(i);
                            }
                        }
                    }).setNegativeButton("NoFoodWasted Box", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent(SelectIngredientsForMenuActivity.this, CreateBoxDiscountActivity.class);
                    // The box screen receives the titles under the description key rather than
                    // chosen_titles.
                    i.putExtra("description", finalMenuItemTitles.substring(0, finalMenuItemTitles.length() - 1));
                    i.putExtra("chosen_ids", finalMenuItemIds.substring(0, finalMenuItemIds.length() - 1));
                    startActivity(i);
                }
            }).setNeutralButton("Annuleren", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }
}
