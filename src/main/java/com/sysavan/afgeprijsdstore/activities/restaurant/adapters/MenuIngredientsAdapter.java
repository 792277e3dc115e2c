/*
 * Shows each product as a row with a title and a checkbox, and reports check changes to the
 * IngredientSelectionInterface it was given. The checked state is stored on each ProductObject, so
 * a recycled row is reset from its own product and not from the previous row's checkbox. Tapping
 * the title toggles the checkbox, and that change goes through the same listener.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sysavan.afgeprijsdstore.R;
import com.sysavan.afgeprijsdstore.activities.restaurant.interfaces.IngredientSelectionInterface;
import com.sysavan.afgeprijsdstore.models.ProductObject;

import java.util.ArrayList;

public class MenuIngredientsAdapter extends RecyclerView.Adapter<MenuIngredientsAdapter.ViewHolder> {

    private ArrayList<ProductObject> products;
    private IngredientSelectionInterface viewInterface;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mTitle;
        public CheckBox mCheckbox;

        public ViewHolder(View v) {
            super(v);
            mTitle = (TextView) v.findViewById(R.id.menu_ingredient_item_title);
            mCheckbox = (CheckBox) v.findViewById(R.id.menu_ingredient_item_checkbox);

        }
    }

    public MenuIngredientsAdapter(ArrayList<ProductObject> products, IngredientSelectionInterface viewInterface) {
        // Stores the caller's list reference itself, so rows are bound from whatever that list
        // holds at bind time.
        this.products = products;
        this.viewInterface = viewInterface;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MenuIngredientsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.menu_ingredient_select_recycler_item, parent, false);

        ViewHolder vh = new MenuIngredientsAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MenuIngredientsAdapter.ViewHolder holder, int position) {
        final ProductObject prod = products.get(position);
        holder.mTitle.setText(prod.getNode_title());
        // Both listeners are cleared before setChecked, so restoring a recycled row's state does
        // not report a change for the product that row showed before.
        holder.mCheckbox.setOnCheckedChangeListener(null);
        holder.mTitle.setOnClickListener(null);
        holder.mCheckbox.setChecked(prod.isChecked());

        holder.mTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the checkbox here fires its listener, so title taps and checkbox taps
                // follow one path.
                holder.mCheckbox.setChecked(!holder.mCheckbox.isChecked());
            }
        });

        holder.mCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved on the product first, so scrolling back rebinds the row with
                // the right state.
                prod.setChecked(isChecked);
                Log.d("Checkbox", "onCheckedChanged: setting "+isChecked);
                if(isChecked){
                    viewInterface.onSelectIngredient(prod, true);
                } else {
                    viewInterface.onSelectIngredient(prod, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        if(products != null)
            return products.size();
        else
            return 0;
    }

}
