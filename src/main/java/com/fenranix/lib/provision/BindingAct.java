/*
 * Activity that opens the binding screen through GameProxy, carrying three flags that come from
 * intent extras or from saved state. createIntent always sets withNoBackProperty, so an activity
 * started with it calls the two-argument openBind. Otherwise the no-argument form is called. Close
 * listeners are registered after openBind.
 */
package com.fenranix.lib.provision;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class BindingAct extends ReceiverActivity {

    /**
     * Stay null until restoreState runs, and saveState skips any that are still null.
     */
    Boolean withNoBackProperty;
    Boolean noBack;
    Boolean isCallFromBindRequest;

    /**
     * The intent targets getClass(), so a subclass instance starts its own class.
     */
    public Intent createIntent(Context context, boolean noBack, boolean isCallFromBindRequest) {
        Intent intent = new Intent(context, getClass());
        intent.putExtra("withNoBackProperty", true);
        intent.putExtra("noBack", noBack);
        intent.putExtra("isCallFromBindRequest", isCallFromBindRequest);
        return intent;
    }

    @Override
    void registerCloseListeners() {
        super.registerCloseListeners();
    }

    @Override
    public void saveState(Bundle state) {
        if (withNoBackProperty != null) {
            state.putBoolean("withNoBackProperty", withNoBackProperty);
        }

        if (noBack != null) {
            state.putBoolean("noBack", noBack);
        }

        if (isCallFromBindRequest != null) {
            state.putBoolean("isCallFromBindRequest", isCallFromBindRequest);
        }
    }

    @Override
    public void restoreState(Bundle state) {
        // Covers intent extras that are missing. A null field skipped by saveState also comes back
        // as false, because getBoolean defaults to false.
        boolean defVal = false;

        if (state != null) {
            withNoBackProperty = state.getBoolean("withNoBackProperty");
            noBack = state.getBoolean("noBack");
            isCallFromBindRequest = state.getBoolean("isCallFromBindRequest");
        } else {
            withNoBackProperty = getIntent().getBooleanExtra("withNoBackProperty", defVal);
            noBack = getIntent().getBooleanExtra("noBack", defVal);
            isCallFromBindRequest = getIntent().getBooleanExtra("isCallFromBindRequest", defVal);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A false or still-null withNoBackProperty selects the no-argument openBind.
        if (withNoBackProperty != null && withNoBackProperty) {
            GameProxy.openBind(noBack, isCallFromBindRequest);
        } else {
            GameProxy.openBind();
        }

        registerCloseListeners();
    }
}
