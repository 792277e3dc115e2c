/*
 * Callback contract that reports a product and whether it was selected or deselected.
 */
package com.sysavan.afgeprijsdstore.activities.restaurant.interfaces;

import com.sysavan.afgeprijsdstore.models.ProductObject;

public interface IngredientSelectionInterface {
    void onSelectIngredient(ProductObject product, boolean isSelected);
}
