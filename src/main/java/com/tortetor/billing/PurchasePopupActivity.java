/*
 * Hosts a subscription popup. onCreate takes an optional title and description from the launching
 * intent and puts a SubscriptionFragmentNew built with them into the fragment container. Both
 * strings are written to the saved state and read back on restore. showSubscriptionFragment and
 * hideSubscriptionFragment add and remove an older SubscriptionFragment in the same container,
 * keeping one instance across calls. The action bar is hidden every time the screen resumes.
 */
package com.tortetor.billing;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import app.resources.ColorRes;
import app.resources.LayoutIds;
import app.resources.ResourceIdTable;

public class PurchasePopupActivity extends AppCompatActivity {
	String title = null;
	String description = null;
	/**
	 * Created lazily by showSubscriptionFragment and reused after that. hideSubscriptionFragment
	 * must only run after a show, since it removes this field as it is.
	 */
	SubscriptionFragment subscriptionFragment = null;
	public void showSubscriptionFragment(){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		if(subscriptionFragment == null)
			subscriptionFragment = new SubscriptionFragment(false);

		transaction.add(ResourceIdTable.fragmentContainer, subscriptionFragment);
		transaction.commit();
	}

	public void hideSubscriptionFragment(){
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(subscriptionFragment);
		transaction.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// The restored strings are overwritten just below whenever an intent is present, and a
			// missing extra then sets the field to null.
			onRestoreInstanceState(savedInstanceState);
		}
		setContentView(LayoutIds.purchasePopup);
		Intent intent = this.getIntent();
		if (intent != null) {
			title = intent.getStringExtra("title");
			description = intent.getStringExtra("description");
		}

		getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		SubscriptionFragmentNew fragment = SubscriptionFragmentNew.newInstance(true, title, description);
		// replace clears whatever fragment the container holds, so only the new one remains, even
		// after a recreation restored an older one.
		transaction.replace(ResourceIdTable.fragmentContainer, fragment);
		transaction.commit();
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
        ActionBar actionBar = getSupportActionBar();
        // This throws NullPointerException if the theme gives no action bar.
        Objects.requireNonNull(actionBar);
        actionBar.hide();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match those read back in onRestoreInstanceState.
		outState.putString("title", title);
		outState.putString("description", description);
	}
}
