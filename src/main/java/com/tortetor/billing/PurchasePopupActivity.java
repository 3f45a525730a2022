package com.tortetor.billing;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.n0_2;

import java.util.Objects;

import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

public class PurchasePopupActivity extends androidx.appcompat.app.c_2 {
	String title = null;
	String description = null;
	SubscriptionFragment subscriptionFragment = null;
	/**
	 * A single fragment instance is created lazily and reused on later calls.
	 */
	public void showSubscriptionFragment(){
		n0_2 transaction = f0().o();

		if(subscriptionFragment == null)
			subscriptionFragment = new SubscriptionFragment(false);

		transaction.b(ResourceIdTable.fragmentContainer, subscriptionFragment);
		transaction.g();
	}

	public void hideSubscriptionFragment(){
		n0_2 transaction = f0().o();
		transaction.m(subscriptionFragment);
		transaction.g();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores title and description before the intent is read. Extras, when present, then
		// overwrite them.
		if (savedInstanceState != null) {
			onRestoreInstanceState(savedInstanceState);
		}
		setContentView(LayoutIds.purchasePopup);
		Intent intent = this.getIntent();
		if (intent != null) {
			title = intent.getStringExtra("title");
			description = intent.getStringExtra("description");
		}

		getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));

		n0_2 transaction = f0().o();
		// On every create the container content is replaced with a fresh fragment built from the
		// current title and description.
		SubscriptionFragmentNew sfn = SubscriptionFragmentNew.newInstance(true, title, description);
		transaction.n(ResourceIdTable.fragmentContainer, sfn);
		transaction.g();
	}

    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		title = savedInstanceState.getString("title", null);
		description = savedInstanceState.getString("description", null);
	}

    @Override
    public void onResume() {
		super.onResume();
        androidx.appcompat.app.a_2 actionBar = q0();
        // This throws NullPointerException if q0() returns null.
        Objects.requireNonNull(actionBar);
        actionBar.k();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("description", description);
	}
}
