package com.tortetor.billing;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.product.ProductFragment;
import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

public class ShopifyPurchaseActivity extends androidx.appcompat.app.c_2 {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null-checked, so a missing q0() is skipped instead of throwing as it would in
        // PurchasePopupActivity.
        if (this.q0() != null) {
            this.q0().k();
        }

        this.setContentView(LayoutIds.shopifyPurchase);
        this.getWindow().setNavigationBarColor(this.getColor(ColorRes.navigationBar));
        Fragment productFragment = new ProductFragment();
        productFragment.T1(this.getIntent().getExtras());
        // The product fragment is added on every create.
        this.f0().o().b(ResourceIdTable.productContainer, productFragment).g();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
