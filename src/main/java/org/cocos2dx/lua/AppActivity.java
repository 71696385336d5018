/*
 * Game activity that starts the SDK in onCreate with the id, keys and product ids from its
 * resources, then initialises the channel and analytics helpers with the same channel string. It
 * then gives GameProxy the first chance at activity results and key presses, falling back to the
 * activity's own handling only when the SDK declines, and forwards permission results after the
 * activity has seen them.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.UmengAdapter;

/**
 * The game's activity: starts the SDK and the Lua bridge, and hands the SDK what it needs from
 * the activity's life.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channel = getString(R.string.channel);

        // The product ids are copied into an ArrayList because Arrays.asList gives a fixed-size
        // view; the trailing null is passed where the extra options go.
        GameProxy.onCreate(this, getString(R.string.game_id), getString(R.string.game_key), getString(R.string.public_key),
                new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.product_ids))), null);
        ChannelManager.init(this, channel);
        UmengAdapter.init(this, channel);
        UmengShare.init(UmengAdapter.getInstance());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GameProxy answers true when the result belongs to the SDK, so the activity's own
        // handling only runs for other requests.
        if (!GameProxy.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key the SDK handles is consumed by returning true and never reaches Cocos2dxActivity.
        if (!GameProxy.onKeyDown(keyCode, event)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The activity handles the result first, then the SDK always receives it as well.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GameProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
