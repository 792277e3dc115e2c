/*
 * Shows a restaurant's menus and ingredients in two lists and lets the user edit or delete each
 * entry. Every onResume calls loadMenus, which empties both lists, fetches the current market's
 * menus and fills the menu list, then chains into getProductsFromRestaurant; its parser fills the
 * ingredient list and closes the loading dialog. Tapping an entry opens a three-option dialog:
 * edit starts another screen, and delete calls deleteNode, which reloads everything through
 * loadMenus on success. One ProgressDialog field is shared by loading and deleting, and a timeout
 * resends the same request while the screen is open.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import com.sysavan.afgeprijsdstore.models.MenuIngredient;
import com.sysavan.afgeprijsdstore.models.RestaurantMenuModel;
import com.sysavan.afgeprijsdstore.models.SupermarketObject;
import com.sysavan.afgeprijsdstore.retrofit.AfgeprijsdApiManager;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mikepenz.fastadapter.FastAdapter;
import com.mikepenz.fastadapter.IAdapter;
import com.mikepenz.fastadapter.adapters.ItemAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ManageMenusAndIngredientsActivity extends SlidingFragmentActivity {
    private Unbinder unbinder;
    /**
     * Re-read from app data on each loadMenus; clickMenu reads its can_use_percentages flag to
     * pick the edit screen.
     */
    private SupermarketObject market;

    @BindView(R.id.load_orders_progress)
    ProgressBar loadOrdersProgress;
    @BindView(R.id.choose_menu_recyclerview)
    RecyclerView chooseMenuRecyclerview;
    @BindView(R.id.choose_ingredient_recyclerview)
    RecyclerView chooseIngredientRecyclerview;
    @BindView(R.id.created_menus_title)
    TextView createdMenusTitle;
    @BindView(R.id.created_ingredients_title)
    TextView createdIngredientsTitle;
    @BindView(R.id.menu_line)
    View menuLine;
    @BindView(R.id.ingredient_line)
    View ingredientLine;


    /**
     * Shared by loading and deleting: created in loadMenus, and dismissed by parseIngredients, the
     * failure handlers and deleteNode.
     */
    ProgressDialog progress;

    int itemPosition = 0;
    private static final String TAG = "ManageMenusAndIngredien";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaurant_manage_menus_ingredients);
        // Binding must follow setContentView so the annotated views exist; the recycler setup
        // below uses these fields.
        unbinder = ButterKnife.bind(this);

        Utils.setUpSlidingMenu(this);

        chooseMenuRecyclerview.setLayoutManager(new LinearLayoutManager(this));
        chooseIngredientRecyclerview.setLayoutManager(new LinearLayoutManager(this));

        chooseIngredientRecyclerview.setNestedScrollingEnabled(false);
        chooseMenuRecyclerview.setNestedScrollingEnabled(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from an edit screen reloads both lists.
        loadMenus();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void loadMenus() {

        // A new dialog is made only when none is showing, so a timeout retry or a reload during
        // loading keeps the dialog already on screen instead of stacking a second one.
        if (progress == null || !progress.isShowing()) {
            progress = new ProgressDialog(this);
            progress.setMessage("Gegevens worden geladen...");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.show();
        }

        // Dropping the old adapter and its pooled views removes stale rows before new data
        // arrives; parseMenus and parseIngredients attach fresh adapters.
        if (chooseMenuRecyclerview.getAdapter() != null) {
            chooseMenuRecyclerview.getRecycledViewPool().clear();
            chooseMenuRecyclerview.getAdapter().notifyDataSetChanged();
            chooseMenuRecyclerview.setAdapter(null);
        }

        if (chooseIngredientRecyclerview.getAdapter() != null) {
            chooseIngredientRecyclerview.getRecycledViewPool().clear();
            chooseIngredientRecyclerview.getAdapter().notifyDataSetChanged();
            chooseIngredientRecyclerview.setAdapter(null);
        }

        // Re-read on each load so this request and the later clickMenu check use the current
        // market.
        market = ShopClient.Companion.getAppdata().getSuperMarket();

        // Menus are requested by the market's nid and arrive as a raw JSON string that parseMenus
        // decodes.
        AfgeprijsdApiManager.getInstance(this).getApi().getMenusFromRestaurant(market.getNid()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // A non-success status or an empty body is wrapped in HttpException and sent
                // through onFailure, where it is not a timeout and so ends the load instead of
                // retrying.
                if (!response.isSuccessful() || response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                parseMenus(response.body());
                // The menus header and divider appear only after menus have loaded.
                createdMenusTitle.setVisibility(View.VISIBLE);
                menuLine.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Only a timeout retries, while the screen is open. Any other failure ends the
                // loading and says so.
                if (t instanceof SocketTimeoutException && !isFinishing()) {
                    // The retry goes back through loadMenus, which keeps the showing dialog,
                    // clears the lists again and resends the request.
                    loadMenus();
                    Toast.makeText(ManageMenusAndIngredientsActivity.this, "Het laden duurt langer dan verwacht, een moment geduld.", Toast.LENGTH_SHORT).show();
                } else {
                    // progress is set here because loadMenus created it before sending the
                    // request.
                    progress.dismiss();
                    Toast.makeText(ManageMenusAndIngredientsActivity.this, R.string.error_loading_data_warning, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void parseMenus(String data) {
        // The anonymous TypeToken subclass keeps the generic List<RestaurantMenuModel> type, so
        // Gson builds model objects rather than plain maps.
        Type collectionType = new TypeToken<List<RestaurantMenuModel>>() {
        }.getType();
        List<RestaurantMenuModel> menu = new Gson().fromJson(data, collectionType);

        ItemAdapter<RestaurantMenuModel> itemAdapter = new ItemAdapter();
        // The RecyclerView gets the FastAdapter wrapper, while items go into the wrapped
        // ItemAdapter.
        final FastAdapter<RestaurantMenuModel> fastAdapter = FastAdapter.with(itemAdapter);

        fastAdapter.withSelectable(true);
        fastAdapter.withOnClickListener(new OnClickListener<RestaurantMenuModel>() {
            @Override
            public boolean onClick(View v, IAdapter<RestaurantMenuModel> adapter, RestaurantMenuModel item, int position) {
                clickMenu(item);
                // Returning true tells FastAdapter the click was handled.
                return true;
            }
        });

        // The adapter is attached before the items are added, so the list shows them as they go
        // in.
        chooseMenuRecyclerview.setAdapter(fastAdapter);
        itemAdapter.add(menu);

        // Ingredients load only after menus parse, so a failed menu load never starts the
        // ingredient request.
        getProductsFromRestaurant();
    }

    public void clickMenu(final RestaurantMenuModel item) {
        // The order matters: the switch below maps index 0 to edit, 1 to delete and 2 to cancel.
        CharSequence options[] = new CharSequence[]{"Bewerk", "Verwijder", "Annuleren"};
        AlertDialog.Builder builder = new AlertDialog.Builder(ManageMenusAndIngredientsActivity.this);
        builder.setTitle("Bewerk of verwijder dit menu:\n" + item.getNodeTitle());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index
                // position of the selected item
                switch (which) {
                    case 0:
                        // Only the string "1", in any case, picks the percentage screen; for
                        // example "0" or null opens MenuEditDiscountActivity. Both screens get the
                        // tapped menu under the "menu_item" key.
                        if (market.getCan_use_percentages() != null && market.getCan_use_percentages().equalsIgnoreCase("1")) {
                            Intent intent = new Intent(ManageMenusAndIngredientsActivity.this, MenuEditDiscountWithPercentageActivity.class);
                            intent.putExtra("menu_item", item);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(ManageMenusAndIngredientsActivity.this, MenuEditDiscountActivity.class);
                            intent.putExtra("menu_item", item);
                            startActivity(intent);
                        }
                        break;
                    case 1:
                        // Deleting shows the loading dialog and, on success, reloads both lists
                        // through loadMenus.
                        deleteNode(item.getNid(), item.getNodeTitle());
                        dialog.dismiss();
                        break;
                    case 2:
                        dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    private void getProductsFromRestaurant() {
        // Products are requested by the market's chain id, while menus were requested by its nid.
        SupermarketObject chain = ShopClient.Companion.getAppdata().getSuperMarket();
        String vid = chain.getChainID();

        AfgeprijsdApiManager.getInstance(this).getApi().getProductsFromChain(vid).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Same rule as the menu request: a bad status or empty body goes through onFailure
                // as an HttpException.
                if (!response.isSuccessful() || response.body() == null) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                parseIngredients(response.body());
                createdIngredientsTitle.setVisibility(View.VISIBLE);
                ingredientLine.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.e(TAG, "onFailure: Shit's fucking up.");
                // Like loadMenus, this retries only on a timeout while the screen is open.
                if (t instanceof SocketTimeoutException && !isFinishing()) {
                    getProductsFromRestaurant();
                    Toast.makeText(ManageMenusAndIngredientsActivity.this, "Het laden duurt langer dan verwacht, een moment geduld.", Toast.LENGTH_SHORT).show();
                } else {
                    // Non-timeout failures close the dialog that loadMenus opened, leaving the
                    // menu list filled but the ingredient list empty.
                    progress.dismiss();
                    Toast.makeText(ManageMenusAndIngredientsActivity.this, R.string.error_loading_data_warning, Toast.LENGTH_SHORT).show();
                }
                t.printStackTrace();
            }
        });
    }

    public void parseIngredients(String data) {
        Type collectionType = new TypeToken<List<MenuIngredient>>() {
        }.getType();
        // Decoded the same way as menus, with a TypeToken keeping the List<MenuIngredient> type.
        List<MenuIngredient> ingredients = new Gson().fromJson(data, collectionType);


        ItemAdapter<MenuIngredient> itemAdapter = new ItemAdapter();
        final FastAdapter<MenuIngredient> fastAdapter = FastAdapter.with(itemAdapter);

        fastAdapter.withSelectable(true);
        fastAdapter.withOnClickListener(new OnClickListener<MenuIngredient>() {
            @Override
            public boolean onClick(View v, IAdapter<MenuIngredient> adapter, MenuIngredient item, int position) {
                Toast.makeText(ManageMenusAndIngredientsActivity.this, "Clicked ingredient " + item.getNodeTitle(), Toast.LENGTH_SHORT).show();
                clickIngredient(item);
                return true;
            }
        });

        chooseIngredientRecyclerview.setAdapter(fastAdapter);
        // Parsing ingredients is the last step of a successful load, so the loading dialog closes
        // here.
        itemAdapter.add(ingredients);
        progress.dismiss();
    }

    public void clickIngredient(final MenuIngredient ingredient) {
        CharSequence options[] = new CharSequence[]{"Bewerk", "Verwijder", "Annuleren"};
        AlertDialog.Builder builder = new AlertDialog.Builder(ManageMenusAndIngredientsActivity.this);
        builder.setTitle("Bewerk of verwijder dit ingrediënt:\n" + ingredient.getNodeTitle());
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index
                // position of the selected item
                switch (which) {
                    case 0:
                        // Ingredients are edited in the create screen, passed under the same
                        // "menu_item" key the menu edit screens use.
                        Intent intent = new Intent(ManageMenusAndIngredientsActivity.this, RestaurantCreateMenuOrItemScreen.class);
                        intent.putExtra("menu_item", ingredient);
                        startActivity(intent);
                        break;
                    case 1:
                        deleteNode(ingredient.getNid(), ingredient.getNodeTitle());
                        dialog.dismiss();
                        break;
                    case 2:
                        dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Reuses the loading dialog with a new message. This relies on progress having been created by
     * loadMenus, which onResume runs first. On failure the dialog closes and a toast says so.
     */
    public void deleteNode(String nid, final String title) {
        progress.setMessage(title + " wordt verwijderd...");
        progress.show();

        // The delete request carries Basic authorization built from the encoded stored
        // credentials; the two load requests send none.
        AfgeprijsdApiManager.getInstance(this).getApi().deleteNode("Basic " + Utils.getEncodedUserAndPass(), nid).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Only the status is checked here, so an empty body still counts as a successful
                // delete.
                if (!response.isSuccessful()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                Toast.makeText(ManageMenusAndIngredientsActivity.this, title + " is verwijderd.", Toast.LENGTH_SHORT).show();
                // The dialog closes before loadMenus, so the reload creates and shows a new one.
                progress.dismiss();
                loadMenus();
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                t.printStackTrace();
                progress.dismiss();
                // The error message is formatted with the deleted item's title.
                Toast.makeText(ManageMenusAndIngredientsActivity.this, getString(R.string.error_deleting_warning, title), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
