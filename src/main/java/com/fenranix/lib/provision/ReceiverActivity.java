/*
 * Base activity for SDK screens. onCreate registers the current context with BaseMethod, lets the
 * subclass restore its fields, switches to a fullscreen untitled window with the base layout and
 * registers close listeners. Listeners are local broadcast receivers kept in a map keyed by action
 * and handed to BaseMethod.removeReceivers on destroy. Activity results, key presses and
 * permission results go to GameProxy first.
 */
package com.fenranix.lib.provision;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;

import java.util.HashMap;
import java.util.Map;

public abstract class ReceiverActivity extends Activity {

    /**
     * Receivers keyed by action name. The first receiver stored for an action is kept, and later
     * ones for the same action are not added to the map.
     */
    Map<String, BroadcastReceiver> receivers = new HashMap<String, BroadcastReceiver>();

    RelativeLayout rootView;

    public BroadcastReceiver listenBroadcast(final String action, final ApiCallBack callback){
        IntentFilter filter = new IntentFilter();
        filter.addAction(action);

        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // The callback runs only when the intent carries extras. The "info" extra is cast
                // to String and copied into the callback's info map before it runs.
                if(intent.getAction().equals(action)){
                    String result = null;
                    if(intent.getExtras() != null){
                        result = (String) intent.getExtras().get("info");
                        callback.getInfo().put("info", result);
                        callback.run();
                    }

                }

            }
        };
        // Registered with the shared local broadcast manager, so only broadcasts sent through that
        // manager reach this receiver.
        BaseMethod.getLocalBroadcastManager().registerReceiver(receiver, filter);
        addReceiver(action, receiver);
        return receiver;
    }

    public abstract void saveState(Bundle outState);

    public void addReceiver(String key, BroadcastReceiver receiver){
        if(receivers.get(key) != null) return;
        receivers.put(key, receiver);
    }

    public Intent createIntent(Context context){
        return new Intent(context,getClass());
    }

    public abstract void restoreState(Bundle savedInstanceState);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // The default handling runs only when GameProxy reports that it did not handle the result.
        if(!GameProxy.onActivityResult(this, requestCode, resultCode, data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        BaseMethod.setContext(this);
        // restoreState runs before the window setup and before registerCloseListeners, so subclass
        // fields are filled by the time a subclass's own onCreate continues after super.
        restoreState(savedInstanceState);
        // Window features have to be requested before setContentView adds content, which is why
        // this call comes first.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.base);


        rootView = (RelativeLayout)findViewById(R.id.root_view);

        registerCloseListeners();

    }




    @Override
    protected void onDestroy(){
        super.onDestroy();
        BaseMethod.removeReceivers(receivers);
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true, consuming the key, whenever GameProxy handled it.
        if(!GameProxy.onKeyDown(keyCode, event)){
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GameProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        // Fields are restored before the framework restores its own saved state.
        restoreState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // Subclass values are written after the framework has saved its own state.
        saveState(outState);
    }

    void registerCloseListeners(){
        // Both actions simply finish the activity. Subclasses add their own actions by overriding
        // this method and calling super.
        listenBroadcast("afterCloseSDK", new ApiCallBack() {
            @Override
            public void run() {
                ReceiverActivity.this.finish();
            }
        });
        listenBroadcast("closeActivity", new ApiCallBack() {
            @Override
            public void run() {
                ReceiverActivity.this.finish();
            }
        });
    }
}
