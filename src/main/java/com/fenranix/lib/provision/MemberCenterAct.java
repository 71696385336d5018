/*
 * Hosts the member center for a server id. restoreState takes the id from the saved bundle or from
 * the launching intent, and onCreate hands it to GameProxy.openMemberCenter before registering
 * close listeners.
 */
package com.fenranix.lib.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class MemberCenterAct extends ReceiverActivity {
	String serverId;

	/**
	 * The intent targets the runtime class of the instance this is called on.
	 */
	public Intent newIntent(Context thisContext,String serverId) {
		Intent intent=new Intent(thisContext,this.getClass());
		intent.putExtra("serverId", serverId);
		return intent;
	}
   
	@Override
	void registerCloseListeners() { super.registerCloseListeners(); }

	@Override
	public void saveState(Bundle savedInstanceState) {
		if (serverId != null) savedInstanceState.putString("serverId", serverId);
	}

	@Override
	public void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) serverId = savedInstanceState.getString("serverId");
		else serverId = getIntent().getStringExtra("serverId");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GameProxy.openMemberCenter(serverId);
		
		registerCloseListeners();
	}

}
