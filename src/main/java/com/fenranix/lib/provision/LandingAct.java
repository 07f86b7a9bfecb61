/*
 * Activity that shows the login page. It keeps the game id, key, public key, onCreate extra and
 * product ids across recreation: on first start it reads them from the launch intent, and
 * afterwards from saved state. The extra and the product list are stored as Gson JSON strings.
 * onCreate asks GameProxy.openLogin for the page and finishes at once when none opens.
 */
package com.fenranix.lib.provision;

import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.fenranix.lib.BaseMethod;

import java.util.ArrayList;

public class LandingAct extends BaseActivity {

	String gameId;
	String gameKey;
	String publicKey;
	OnCreateExtra extra;
	ArrayList<String> productIds;

	@Override
	void registerReceivers(){
		super.registerReceivers();
	}

	@Override
	public void saveState(Bundle s){
		// Null fields are left out, so restoreState reads them back as null.
		if(gameId != null)
			s.putString("gameId", gameId);
		if(gameKey != null)
			s.putString("gameKey", gameKey);
		if(publicKey != null)
			s.putString("publicKey", publicKey);
		if(extra != null)
			s.putString("extra", BaseMethod.getGson().toJson(extra));
		if(productIds != null)
			s.putString("productIds", BaseMethod.getGson().toJson(productIds));
	}

	@Override
	public void restoreState(Bundle s){
		// Saved state takes precedence; the intent is read only when s is null.
		if(s != null){
			gameId = s.getString("gameId");
			gameKey = s.getString("gameKey");
			publicKey = s.getString("publicKey");

			String extraStr = s.getString("extra");
			if(extraStr != null ){
				extra = BaseMethod.getGson().fromJson(extraStr, OnCreateExtra.class);
			}

			String productIdsStr = s.getString("productIds");
			if(productIdsStr != null ){
				// The TypeToken keeps the ArrayList<String> element type, which a plain class
				// argument would lose to erasure.
				productIds = BaseMethod.getGson().fromJson(productIdsStr, new TypeToken<ArrayList<String>>(){}.getType());
			}
		}else{
			gameId = getIntent().getStringExtra("gameId");
			gameKey = getIntent().getStringExtra("gameKey");
			publicKey = getIntent().getStringExtra("publicKey");

			String extraStr = getIntent().getStringExtra("extra");
			if(extraStr != null ){
				extra = BaseMethod.getGson().fromJson(extraStr, OnCreateExtra.class);
			}

			String productIdsStr = getIntent().getStringExtra("productIds");
			if(productIdsStr != null ){
				productIds = BaseMethod.getGson().fromJson(productIdsStr, new TypeToken<ArrayList<String>>(){}.getType());
			}
		}
	}

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);

		// When openLogin returns false, for example because a page is already open or a user is
		// logged in, the activity finishes; receivers are still registered afterwards.
		boolean opened = GameProxy.openLogin();
		if (!opened) {
			finish();
		}

		registerReceivers();
	}
}
