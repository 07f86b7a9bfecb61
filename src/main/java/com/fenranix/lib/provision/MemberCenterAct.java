/*
 * Hosts the member center in its own activity. createIntent stores the server id, restoreState
 * reads it back from saved state or, on first start, from the intent, and onCreate passes it to
 * openMemberCenter before registering receivers.
 */
package com.fenranix.lib.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Activity host for the member center. serverId is passed on to openMemberCenter, which keeps it
 * in Session.
 */
public class MemberCenterAct extends BaseActivity {
	
	String serverId;
	
	public Intent createIntent(Context c, String serverId){
		Intent x = new Intent(c, getClass());
        x.putExtra("serverId", serverId);
        return x;
	}
	
	@Override
	void registerReceivers(){
		super.registerReceivers();
	}
	
	@Override
	public void saveState(Bundle s){
		if(serverId != null)
			s.putString("serverId", serverId);
	}
	
	@Override
	public void restoreState(Bundle s){
		// Saved state takes precedence; the intent is read only when s is null.
		if(s != null){
			serverId = s.getString("serverId");
		}else{
			serverId = getIntent().getStringExtra("serverId");
		}
	}

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		GameProxy.openMemberCenter(serverId);

		registerReceivers();
	}
}
