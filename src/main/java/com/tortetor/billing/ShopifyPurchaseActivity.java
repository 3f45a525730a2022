/*
 * Hosts a ProductFragment full screen. It hides the action bar when one exists, sets the layout,
 * and adds the fragment to the product container with the launching intent's extras as its
 * arguments.
 */
package com.tortetor.billing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.product.ProductFragment;
import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

public class ShopifyPurchaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null-checked, so a missing action bar is skipped instead of throwing as it would in
        // PurchasePopupActivity.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }

        this.setContentView(LayoutIds.shopifyPurchase);
        this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
        Fragment productFragment = new ProductFragment();
        // Whatever extras the caller put on the intent become the fragment's arguments. With no
        // extras this is null.
        productFragment.setArguments(this.getIntent().getExtras());
        this.getSupportFragmentManager().beginTransaction().add(ResourceIdTable.productContainer, productFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
