/*
 * Lists a store's discounts read from the local Realm database. The boolean extra "overviewOnly"
 * picks the mode: when false it shows the overview of running and upcoming discounts, and when
 * true it shows the history of ended ones. onResume, onNewIntent, the edit toggle and the stop
 * dialog all call setUpList, which waits 200 ms, then queries Realm, sorts the rows and installs a
 * fresh DiscountListAdapter. In edit mode (mode 1) each row shows a checkbox whose state lives in
 * mCheckedState, indexed by list position. Each new adapter replaces that array, so a selection
 * lasts only until the next rebuild. Stopping the selected discounts sends an expiration update
 * for each one and sets its Realm end date to now, which moves it into the history.
 */
package com.sysavan.afgeprijsdstore.activities.supermarket;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.ShopClient;
import com.sysavan.afgeprijsdstore.async.AsyncResponse;
import com.sysavan.afgeprijsdstore.async.UpdateDiscountExpirationDateTask;
import com.sysavan.afgeprijsdstore.models.DiscountObject;
import com.sysavan.afgeprijsdstore.models.realm.RealmDiscount;
import com.sysavan.afgeprijsdstore.utils.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.slidingmenu.lib.app.SlidingListActivity;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import nl.sysavan.gdprcompliance.GDPRHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity that displays a list of the discounts that are set on the current Store.
 */
public class DiscountListActivity extends SlidingListActivity implements AsyncResponse {

    private static final String TAG = "TAG_DISCOUNTS_LIST";

    ListView lv;
    /**
     * One flag per row position of the current discounts list, read by the stop dialog.
     * DiscountListAdapter's constructor replaces it with an all-false array sized to the new list.
     */
    boolean[] mCheckedState;
    Button btnStopDiscount;
    ProgressDialog mDialog;
    boolean do_refresh = true;

    private ArrayList<DiscountObject> discounts;
    /**
     * Holds the discounts list for the stop thread, because setUpList sets discounts to null right
     * after the dialog starts that thread.
     */
    private ArrayList<DiscountObject> temp_discounts;

    /**
     * True selects the history of ended discounts; false selects the overview. The value comes
     * from the intent extra in onCreate and onNewIntent.
     */
    private boolean overviewOnly;
    private BroadcastReceiver receiver;

    TextView tvEdit;
    /**
     * 0 is normal browsing; 1 is edit mode, with checkboxes and the stop button visible. onResume
     * resets it to 0.
     */
    int mode = 0;

    private TextView screenTitle;
    DiscountListAdapter adapter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so that views inflated by this activity get its
        // custom fonts.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_list);
        // customize the SlidingMenu
        Utils.setUpSlidingMenu(this);
        screenTitle = (TextView) findViewById(R.id.screen_header_title);
        tvEdit = (TextView) findViewById(R.id.tv_edit);

        lv = this.getListView();
        btnStopDiscount = (Button) findViewById(R.id.details_remove_discount);

        // Reads the launch extras: "overviewOnly" chooses the mode, and "date" falls back to the
        // current time when absent or 0.
        Bundle bundle = this.getIntent().getExtras();
        Long milis = bundle.getLong("date", 0);
        overviewOnly = bundle.getBoolean("overviewOnly");

        Log.i("OverviewOnly", "overviewOnly = "+overviewOnly);

        if (milis == 0) {
            milis = new Date().getTime();
        }

        // The edit toggle is offered only in the overview. In the history it stays invisible, so
        // mode stays 0 there unless a stop dialog toggles it.
        if (! overviewOnly) {
            screenTitle.setText("Overzicht");
            tvEdit.setVisibility(View.VISIBLE);
        }
        else
        {
            screenTitle.setText("Geschiedenis");
            tvEdit.setVisibility(View.INVISIBLE);
        }

        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between browse and edit mode and swaps the label. The list is then rebuilt
                // because checkbox and stop-button visibility are only applied in setUpList and
                // getView.
                if( mode == 0){
                    mode = 1;
                    tvEdit.setText(getString(R.string.text_cancel));
                }else{
                    mode = 0;
                    tvEdit.setText(getString(R.string.text_edit));
                }
                setUpList();
            }
        });


        btnStopDiscount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Stopping sends updates over the network, so the confirmation dialog only opens
                // when a connection is available; otherwise a toast is shown.
                if (Utils.isNetworkAvailable(DiscountListActivity.this)) {
                    showRemoveDiscountDialog();
                } else {
                    Toast.makeText(DiscountListActivity.this, getString(R.string.no_intenet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The clicked row's DiscountObject supplies its nid as "discount_id". The title
                // passed along matches the current mode.
                DiscountObject obj = (DiscountObject) parent.getItemAtPosition(position);
                int discount_id = obj.getNid();

                Intent intent = new Intent(DiscountListActivity.this, RealmDiscountDetailActivity.class);
                intent.putExtra("discount_id", discount_id);
                if (!overviewOnly) {
                    intent.putExtra("title", "Overzicht");
                }
                else {
                    intent.putExtra("title", "Geschiedenis");
                }
                DiscountListActivity.this.startActivity(intent);

            }
        });
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);

        do_refresh = false;

        Bundle bundle = intent.getExtras();
       // The activity can be reused with a new intent, so the mode flag is read again and the list
       // is rebuilt for it.
       overviewOnly = bundle.getBoolean("overviewOnly");

        if (!overviewOnly) {
            screenTitle.setText("Overzicht");
            tvEdit.setVisibility(View.VISIBLE);
            setUpList();
        }
        else {
            setUpList();
            screenTitle.setText("Geschiedenis");
            tvEdit.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the shared client state each time the screen leaves the foreground.
        ShopClient.Companion.saveState();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check if the user accepted the GDPR consent.
        if(GDPRHelper.canUseAnalytics(this)) {
            EasyTracker.getInstance(this).activityStart(this);
        }

        // Finish this screen when a logout is broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.package.ACTION_LOGOUT");

        // A new receiver is created and registered on every onStart and unregistered in onStop.
        // Registration therefore matches the visible lifetime, and a logout broadcast closes the
        // screen.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                Log.d("onReceive","Logout in progress");

                finish();
            }
        };
        registerReceiver(receiver, filter);
        Log.d(TAG, "onStart: Calling onstart");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every return to the foreground leaves edit mode, so checkboxes and the stop button are
        // hidden after the rebuild.
        mode = 0;

        if (!overviewOnly) {
            screenTitle.setText("Overzicht");
            tvEdit.setVisibility(View.VISIBLE);
            setUpList();
        } else {
            Log.d(TAG, "onResume: Setting up list");
            setUpList();
            screenTitle.setText("Geschiedenis");
            tvEdit.setVisibility(View.INVISIBLE);
        }
    }

    private void setUpList() {
        // The list is cleared at once but refilled only when the delayed runnable runs.
        discounts = null;
        Handler handler = new Handler();
        // The Handler is bound to the calling thread's looper, which is the main thread for these
        // callers, so the view updates inside run happen on the UI thread 200 ms later.
        handler.postDelayed(new Runnable() {

            public void run() {

                if (overviewOnly == true) {
                    discounts = getDiscountsThatEndedBeforeDateRealm(new Date());
                    screenTitle.setText("Geschiedenis");
                    // Two sorts in a row: Collections.sort is stable, so rows with equal end dates
                    // keep the nid order from the first sort. For example, nids 5 and 9 with the
                    // same end date end up as 9, then 5.
                    sortListbyNid(discounts);
                    sortListByEndDate(discounts);

                } else {
                    Log.d(TAG, "run: Running giddiscounts from realm");
                    discounts = getDiscountsValidOnDateRealm(new Date());
                    screenTitle.setText("Overzicht");
                    sortListbyNid(discounts);
                    // As in the history branch, equal start dates stay ordered by highest nid
                    // because the second sort is stable.
                    sortList(discounts);
                }
                // A new adapter each time, which also resets every checkbox flag to unchecked.
                adapter = new DiscountListAdapter(DiscountListActivity.this, discounts);
                // The stop button is shown only in edit mode, which is the only mode where rows
                // can be checked.
                if (mode == 0){
                    btnStopDiscount.setVisibility(View.GONE);
                }else{
                    btnStopDiscount.setVisibility(View.VISIBLE);
                }

                // Assign the adapter to the activity listview
                lv.setAdapter(adapter);
            }
        }, 200);
    }

    /**
     * Sort the list based on startdate, with the most recent at top
     */
    private void sortList(ArrayList<DiscountObject> li) {

        Collections.sort(li, new Comparator<DiscountObject>() {
            public int compare(final DiscountObject object1, final DiscountObject object2) {
                // Arguments are compared in reverse, so later start dates come first.
                return object2.getStartDateAsDate().compareTo(object1.getStartDateAsDate());
            }
        });

    }

    private void sortListByEndDate(ArrayList<DiscountObject> li) {

        Collections.sort(li, new Comparator<DiscountObject>() {
            public int compare(final DiscountObject object1, final DiscountObject object2) {
                // Reverse comparison of end dates, so the most recently ended discount is on top.
                return object2.getEndDateAsDate().compareTo(object1.getEndDateAsDate());
            }
        });

    }
    /**
     * Sort list by nid, highest first
     */
    private void sortListbyNid(ArrayList<DiscountObject> li) {

        Collections.sort(li, new Comparator<DiscountObject>() {
            public int compare(final DiscountObject object1, final DiscountObject object2) {
                // The difference is positive when object2 has the larger nid. For example, 9 - 5 =
                // 4 places nid 9 before nid 5.
                return object2.getNid() - object1.getNid();
            }
        });
    }


    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
        // Pairs with the registerReceiver call in onStart.
        unregisterReceiver(receiver);
    }

    /**
     * Caches a row's child views in the row's tag, so findViewById runs only when a row is first
     * inflated.
     */
    static class ViewHolder {
        TextView productTitle, productPrice, productAmount, productViews;
        CheckBox checkProduct;
        ImageView productImage, beaconIcon;
    }

    /**
     * Adapter that displays the listview with all the discounts.
     *
     */
    @SuppressWarnings("rawtypes")
    private class DiscountListAdapter extends ArrayAdapter<DiscountObject> {

        /**
         * The same list object the activity passed in, so positions here match indexes into
         * mCheckedState and discounts.
         */
        private ArrayList<DiscountObject> items;
        private LayoutInflater vi;
        private Context context;

        @SuppressWarnings("unchecked")
        public DiscountListAdapter(Context context, ArrayList<DiscountObject> data) {
            super(context, 0, data);

            this.context = context;
            items = data;
            // Sizes the shared checkbox array to this list; every entry starts false.
            mCheckedState = new boolean[items.size()];
            vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Inflates and looks up children only for a new row; recycled rows reuse the holder
            // from their tag.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes

                convertView = vi.inflate(R.layout.discount_list_element, parent, false);
                holder = new ViewHolder();
                holder.productTitle = (TextView) convertView.findViewById(R.id.discount_product_title);
                holder.productPrice = (TextView) convertView.findViewById(R.id.discount_product_prices);
                holder.productAmount = (TextView) convertView.findViewById(R.id.discount_product_amountleft);
                holder.checkProduct = (CheckBox) convertView.findViewById(R.id.cb_discount);
                holder.beaconIcon = (ImageView) convertView.findViewById(R.id.ic_beacon);
                holder.productViews = (TextView) convertView.findViewById(R.id.discount_product_views);
                holder.productImage = (ImageView) convertView.findViewById(R.id.discount_confirm_productimage);
                convertView.setTag(holder);
            } else {
                // recycle view, but update the header and text.
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows are recycled, so the checkbox state is reapplied from mCheckedState for this
            // position instead of showing a previous row's state.
            if (mode == 1) {
                holder.checkProduct.setVisibility(View.VISIBLE);
                holder.checkProduct.setChecked(mCheckedState[position]);
            } else {
                holder.checkProduct.setVisibility(View.GONE);
            }

            DiscountObject discount = items.get(position);

            // Update the view with new values
            holder.productTitle.setText(discount.getTitle());

            // The view count text is set only when the discount has a count.
            if (discount.getViews()!= null){
                holder.productViews.setText(discount.getViews()+"x bekeken");
            }


            // The currency plus a space prefixes both the old and the new price in the resource
            // format, and the result is rendered as HTML into a spannable.
            String oldNewPrice = String.format(context.getString(R.string.discount_old_new_price), discount.getCurrency()+" ", discount.getUnformattedOldPrice(), discount.getCurrency()+" ", discount.getUnformattedNewPrice());

            holder.productPrice.setText(Html.fromHtml(oldNewPrice), TextView.BufferType.SPANNABLE);

            String formatString = DiscountListActivity.this.getString(R.string.discount_amount_left);
            // The current quantity is inserted as a string into the "amount left" format.
            String numLeft = "" + discount.getQuantityCurrent();
            String productsLeftString = String.format(formatString, numLeft);

            holder.productAmount.setText(productsLeftString);

            // A beacon ID counts as missing when it is null, empty or the literal text "null".
            // INVISIBLE rather than GONE keeps the icon's space in the row.
            if (discount.getBeaconID() != null && !discount.getBeaconID().equals("null") && !discount.getBeaconID().equals("")) {
                Log.d(TAG, "getView: discountbeacon id " + discount.getBeaconID() + " voor discount is " + discount.getTitle());

                holder.beaconIcon.setVisibility(View.VISIBLE);
            } else {
                holder.beaconIcon.setVisibility(View.INVISIBLE);
            }

            //check if image is full url
            String imageurl;
            // A value containing "http" is used as is. Otherwise the last comma-separated piece is
            // appended to the base URL and the upload location; for example, "a,b,pic.jpg" yields
            // base + location + "pic.jpg".
            if (discount.getImageurl().contains("http")) {
                imageurl = discount.getImageurl();
            } else {
                //seperate the uploaded file string to get the full uri.
                String[] splitted = discount.getImageurl().split(",");
                String originalurl = splitted[splitted.length-1];

                String baseUrl = context.getString(R.string.url_base);
                String uploadedfileLocation = context.getString(R.string.url_uploadedfile_location);
                imageurl = baseUrl+uploadedfileLocation+originalurl;
            }
            // Glide loads the image asynchronously and shows the round logo while loading and when
            // loading fails.
            Glide.with(context)
                    .load(imageurl)
                    .apply(new RequestOptions()
                            .error(R.drawable.nfdwstd_logo_round)
                            .placeholder(R.drawable.nfdwstd_logo_round))
                    .into(holder.productImage);

            // The listener is set again on each bind so the captured position belongs to the row
            // currently shown in this recycled view.
            holder.checkProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        mCheckedState[position] = true;
                    } else {
                        mCheckedState[position] = false;
                    }
                }
            });
            return convertView;
        }
    }




    private void showRemoveDiscountDialog() {

        String message = getString(R.string.remove_discounts_dialogtext);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle("Aanbieding stopzetten")
                .setCancelable(true)
                .setPositiveButton("Ja",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // start the async tasks to remove the discounts
                                StringBuilder builder = new StringBuilder();
                                // Keeps the list reference for the background thread, since
                                // setUpList below sets discounts to null.
                                temp_discounts = discounts;

                                // For every checked position, the background thread starts an
                                // expiration update for that discount (step 25), passing its nid,
                                // its original start date and the current time as the new end
                                // date.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (int i = 0; i < mCheckedState.length; i++) {
                                            if (mCheckedState[i] == true) {
                                                DiscountObject obj = temp_discounts.get(i);
                                                obj.setContext(DiscountListActivity.this);

                                                new UpdateDiscountExpirationDateTask(DiscountListActivity.this, null, 25, obj.getNid(), obj.getStartDateAsDate(), new Date()).execute();

                                            }
                                        }
                                    }
                                });
                                thread.start();

                                // Meanwhile, on the UI thread, the local Realm copies of the same
                                // checked rows get their end date set to now.
                                Realm realm = Realm.getDefaultInstance();

                                for (int i = 0; i < mCheckedState.length; i++) {
                                    if (mCheckedState[i]) {
                                        DiscountObject obj = discounts.get(i);
                                        // Realm stores nid as text, so the numeric nid is turned
                                        // into a string for the match.
                                        RealmDiscount rdis = realm.where(RealmDiscount.class).equalTo("nid", "" + obj.getNid()).findFirst();

                                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        realm.beginTransaction();
                                        // The end date is written in the "yyyy-MM-dd HH:mm:ss"
                                        // pattern that the main screen's sync reads, so the
                                        // discount is dropped 7 days later. When
                                        // setUpList rebuilds the list after its delay, the
                                        // discount no longer counts as running, and it shows up in
                                        // the history instead.
                                        rdis.setEndDate(sdf.format(new Date()));
                                        realm.commitTransaction();
                                    }
                                }


                                // The stop button is visible only in mode 1, so this toggle
                                // normally returns to browse mode; the label goes back to "edit"
                                // to match.
                                if( mode == 0){
                                    mode  = 1;
                                }else{
                                    mode = 0;
                                }
                                tvEdit.setText(getString(R.string.text_edit));
                                // The rebuild reads the new end dates from Realm.
                                setUpList();

                            }
                        })
                .setNegativeButton("Nee", null);
        AlertDialog alert = builder.create();
        alert.show();

    }


    /**
     * Filters the in-memory app data rather than Realm. A discount is kept only when the date lies
     * strictly between its start and end, so a discount starting exactly at that instant is not
     * included.
     */
    private ArrayList<DiscountObject> getDiscountsValidOnDate(Date date) {
        ArrayList<DiscountObject> li = new ArrayList<DiscountObject>();
        ArrayList<DiscountObject> discounts = ShopClient.Companion.getAppdata().getDiscounts();
        for (DiscountObject obj : discounts) {
            try {
                Date startDate;
                try {
                    // Dates come in two text forms. A value that fails the dash pattern is read
                    // with the slash pattern, and if both fail, the outer catch skips that
                    // discount.
                    startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(obj.getStartDate());
                } catch (Exception e) {
                    startDate = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.getDefault()).parse(obj.getStartDate());
                }

                Date endDate;
                try {
                    endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(obj.getEndDate());
                } catch (Exception e) {
                    endDate = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.getDefault()).parse(obj.getEndDate());
                }

                if ((date.after(startDate)) && (date.before(endDate))) {
                    obj.setContext(this);
                    li.add(obj);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return li;
    }


    private ArrayList<DiscountObject> getDiscountsValidOnDateRealm(Date date) {
        ArrayList<DiscountObject> li = new ArrayList<DiscountObject>();

        // Takes every RealmDiscount in the default Realm and filters them in Java rather than in
        // the query.
        Realm r = Realm.getDefaultInstance();
        RealmResults<RealmDiscount> realmDiscounts = r.where(RealmDiscount.class).findAll();

        Date cutoffDate = null;
        try {
            // Fixed cutoff for the "starts before" test below. If parsing fails, it stays null.
            cutoffDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse("01-01-2050");
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (RealmDiscount rd : realmDiscounts) {


            try {
                Date startDate;
                try {
                    // Uses the same two-pattern parsing as the other helpers. A record whose start
                    // or end matches neither pattern is logged and left out.
                    startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(rd.getStartDate());
                } catch (Exception e) {
                    startDate = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.getDefault()).parse(rd.getStartDate());
                }

                Date endDate;
                try {
                    endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(rd.getEndDate());
                } catch (Exception e) {
                    endDate = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.getDefault()).parse(rd.getEndDate());
                }

                // A record is kept if today lies between its start and end, or if it has not yet
                // ended and starts before the fixed cutoffDate. So discounts that start in the
                // future also appear. For example, a discount running from next week until next
                // month is listed today. If cutoffDate failed to parse, before(null) throws and the
                // record is skipped by the catch below.
                if (((date.after(startDate)) && (date.before(endDate))) || ((date.before(endDate) && (startDate.before(cutoffDate))))) {
                    // Converts the Realm record into a DiscountObject bound to this activity.
                    li.add(rd.toDiscountObject(this));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        Log.i(TAG, "total discounts realm: " + li.size());
        return li;
    }


    /**
     * Parses only the end date, so a record with an unreadable start date is still listed here,
     * unlike in getDiscountsThatEndedBeforeDateRealm.
     */
    private ArrayList<DiscountObject> getDiscountsThatEndedBeforeDate(Date date) {
        ArrayList<DiscountObject> li = new ArrayList<DiscountObject>();

        Realm r = Realm.getDefaultInstance();
        RealmResults<RealmDiscount> realmDiscounts = r.where(RealmDiscount.class).findAll();

        for (RealmDiscount rd : realmDiscounts) {
            try {
                Date endDate;
                try {

                    endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(rd.getEndDate());
                } catch (Exception e) {
                    endDate = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.getDefault()).parse(rd.getEndDate());
                }


                // Strictly after: a discount ending exactly at the given instant is not history
                // here, and it fails the before-end test of the overview too, so it appears in
                // neither list.
                if (date.after(endDate)) {
                    li.add(rd.toDiscountObject(this));
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        Log.i(TAG, "total discounts realm: " + li.size());
        return li;

    }

    /**
     * Returns records whose end date is before the given date. It also parses the start date, so a
     * record whose start date matches neither pattern is dropped by the catch.
     */
    private ArrayList<DiscountObject> getDiscountsThatEndedBeforeDateRealm(Date date) {

        ArrayList<DiscountObject> li = new ArrayList<DiscountObject>();

        Realm r = Realm.getDefaultInstance();
        RealmResults<RealmDiscount> realmDiscounts = r.where(RealmDiscount.class).findAll();

        for (RealmDiscount rd : realmDiscounts) {

            try {
                Date startDate;
                try {

                    startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(rd.getStartDate());
                } catch (Exception e) {
                    startDate = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.getDefault()).parse(rd.getStartDate());
                }

                Date endDate;
                try {
                    endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(rd.getEndDate());
                } catch (Exception e) {
                    endDate = new SimpleDateFormat("MM/dd/yyyy - HH:mm", Locale.getDefault()).parse(rd.getEndDate());
                }

                if (date.after(endDate)) {
                    li.add(rd.toDiscountObject(this));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG, "total discounts realm: " + li.size());
        return li;
    }

    @Override
    public void processFinish(String result, int step) {
        // Only results reported with step 6100 are handled; every other step is ignored.
        if (step == 6100) {

            // Rebuilds only for a non-null result longer than two characters that does not contain
            // "denied"; for example, "[]" has length 2 and is skipped.
            if (result != null && result.length() > 2 && !result.contains("denied")) {
                setUpList();
            }

            try {
                // Dismisses the dialog only while the activity is not finishing and the dialog is
                // showing. Any exception from dismiss is swallowed, and the reference is cleared
                // in every case.
                if (!this.isFinishing() && mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            } catch (Exception e) {
            } finally {
                mDialog = null;
            }
        }

    }
}
