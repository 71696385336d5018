/*
 * Hosts the SDK login panel. onCreate asks GameProxy.openLogin to show it and finishes the
 * activity at once when no panel was opened. restoreState fills the game id, key, public key,
 * extra and product ids from the saved bundle when the activity is recreated, and from the
 * launching intent's extras otherwise. saveState writes back only the fields that are non-null.
 * extra and productIds are held as Gson JSON strings.
 */
package com.fenranix.lib.provision;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;

public class LandingAct extends ReceiverActivity {
	String gameId;
	String gameKey;
	String publicKey;
	OnCreateExtra extra;
	ArrayList<String> productIds;

	@Override
	void registerCloseListeners() { super.registerCloseListeners(); }

	@Override
	public void saveState(Bundle savedInstanceState) {
		if (gameId != null) savedInstanceState.putString("gameId", gameId);
		if (gameKey != null) savedInstanceState.putString("gameKey", gameKey);
		if (publicKey != null) savedInstanceState.putString("publicKey", publicKey);
		// The objects are stored as JSON text, so restoreState must decode them with the same Gson
		// types.
		if (extra != null) savedInstanceState.putString("extra", BaseMethod.getGson().toJson(extra));
		if (productIds != null) savedInstanceState.putString("productIds", BaseMethod.getGson().toJson(productIds));
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		String restoreAsString;

		if (savedInstanceState != null) {
			gameId = savedInstanceState.getString("gameId");
			gameKey = savedInstanceState.getString("gameKey");
			publicKey = savedInstanceState.getString("publicKey");
			restoreAsString = savedInstanceState.getString("extra");

			if (restoreAsString != null) extra = BaseMethod.getGson().fromJson(restoreAsString, OnCreateExtra.class);

			restoreAsString = savedInstanceState.getString("productIds");

			// With no productIds entry, the field keeps its previous value; since this is the last
			// step, nothing else is skipped.
			if (restoreAsString == null) return;

			// A TypeToken keeps the ArrayList<String> element type, which a plain class literal
			// would lose.
			productIds = BaseMethod.getGson().fromJson(restoreAsString, new TypeToken<ArrayList<String>>() {}.getType());
		}
		else {
			gameId = getIntent().getStringExtra("gameId");
			gameKey = getIntent().getStringExtra("gameKey");
			publicKey = getIntent().getStringExtra("publicKey");
			restoreAsString = getIntent().getStringExtra("extra");

			if (restoreAsString != null) extra = BaseMethod.getGson().fromJson(restoreAsString, OnCreateExtra.class);

			restoreAsString = getIntent().getStringExtra("productIds");

			if (restoreAsString == null) return;

			productIds = BaseMethod.getGson().fromJson(restoreAsString, new TypeToken<ArrayList<String>>() {}.getType());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// finish() does not end onCreate, so close listeners are registered even when the activity
		// is finishing.
		if (!GameProxy.openLogin()) LandingAct.this.finish();

		registerCloseListeners();
	}

}
