/*
 * Static entry points that a host game calls to lay SDK panels over its activity's content view,
 * and to turn activity, key and permission callbacks into notifications sent through
 * BaseMethod.fireNotification. onCreate must run before the others: it stores game settings in
 * ProductCatalog, re-attaches surviving views to the new activity, and creates the Facebook
 * callbackManager that onActivityResult uses. Each open method wraps a panel in a full-size
 * RelativeLayout and adds it to android.R.id.content after disabling the existing children.
 * isSDKOpened stops a second panel from opening until close resets it. close slides the top panel
 * out, then removes every panel on the BaseMethod stack.
 */
package com.fenranix.lib.provision;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.fenranix.lib.AccountStore;
import com.fenranix.lib.AdvertisingIdHelper;
import com.fenranix.lib.AnimationEndCallback;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.login.SlidingPanelView;
import com.fenranix.lib.provision.account.FloatingButton;
import com.fenranix.lib.provision.login.account.MemberCenterView;
import com.fenranix.lib.provision.account.TopToastView;

import java.util.ArrayList;

public class GameProxy {
	/**
	 * Set to true by openBind(), openLogin, openMemberCenter and openPayment once their checks
	 * pass, and set back to false by every close call. Boxed, so it is auto-unboxed wherever it is
	 * tested.
	 */
	public static Boolean      isSDKOpened = false;
	/**
	 * Payment extra string stored by openPayment just before the PaymentView is built.
	 */
	public static String         extra;
	/**
	 * OnCreateExtra last passed to onCreate, or a default instance when the caller passed null.
	 */
	public static OnCreateExtra createExtra;
	/**
	 * Created in initFacebookSdk; onActivityResult forwards every result to it, so it is null
	 * until onCreate has run.
	 */
	public static CallbackManager callbackManager;
	/**
	 * Debounce flag shared by both back-key branches of onKeyDown; it is cleared 300 ms after it
	 * is set.
	 */
	private static boolean keyBusy;

	/**
	 * Called from onCreate after the context points at the new activity. It moves the floating
	 * button and every stacked panel into that activity's content view, each in a fresh wrapper.
	 */
	private static void restoreContentViews() {
		if (BaseMethod.floatView != null) {
			ViewGroup    contentView  = (ViewGroup)((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
			wrapAndAddView(contentView, BaseMethod.floatView);
		}

		if (BaseMethod.peek() != null) {
			ViewGroup       contentView  = (ViewGroup)((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
			// Done before the stacked panels are added, so the panels stay enabled while the
			// game's views beneath them, and the floating button added above, are disabled.
			BaseMethod.disableChildrenView(contentView);

			// Panels are added in stack index order, and each one added later is drawn above the
			// earlier ones.
			for (int i = 0; i < BaseMethod.getStackSize(); i++) wrapAndAddView(contentView, (View) BaseMethod.getStack().get(i));
		}

		if (BaseMethod.floatView != null) {
			// Undoes the disable from the block above, because the floating button was already in
			// the content view at that point.
			BaseMethod.enableChildrenView(BaseMethod.floatView);
		}
	}

	private static void initFacebookSdk(Context thisContext) {
		FacebookSdk.sdkInitialize(thisContext);
		callbackManager = CallbackManager.Factory.create();
	}

	/**
	 * A view can have only one parent, so it is first detached from its old wrapper, and that
	 * wrapper is dropped from targetView; otherwise addView would throw.
	 */
	private static void wrapAndAddView(ViewGroup targetView, View view) {
		
		ViewGroup oldWrapper = (ViewGroup)view.getParent();
		if (oldWrapper != null) {
			oldWrapper.removeView(view);
			targetView.removeView(oldWrapper);
		}
		
		RelativeLayout rootView = new RelativeLayout(BaseMethod.getContext());
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		rootView.addView(view);

		targetView.addView(rootView);
	}

	/**
	 * Used by the guest-account dialogs in openMemberCenter and openPayment, both of which pass
	 * true, true. FLAG_ACTIVITY_NO_ANIMATION suppresses the window transition.
	 */
	private static void startBinding(Context theContext, boolean noBack, boolean isCallFromBindRequest) {
		Intent intent = new BindingAct().createIntent(theContext, noBack, isCallFromBindRequest);
		theContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	public static void close() {
		close(true);
	}

	/**
	 * notifyMemberCenterClose only decides whether afterCloseMemberCenter fires. close() passes
	 * true; closeAsLogout and onCreate pass false.
	 */
	public static void close(final boolean notifyMemberCenterClose) {
		final SlidingPanelView closeView;
		// The top of the panel stack; every stacked view is expected to be a SlidingPanelView.
		closeView = (SlidingPanelView) BaseMethod.peek();
		// These three steps run before the null check, so content is re-enabled, receivers are
		// dropped and the open flag is cleared even when no panel is showing, as happens when
		// onCreate calls this.
		BaseMethod.enableChildrenView((ViewGroup)((Activity) BaseMethod.getContext()).findViewById(android.R.id.content));
		BaseMethod.removeAllReceivers();
		isSDKOpened = false;
		if (closeView == null) {
			return;
		}
		
        // Blocks input on the panel while it slides out.
        BaseMethod.disableChildrenView(closeView);
		BaseMethod.applyAnimation(closeView, AnimationUtils.loadAnimation(BaseMethod.getContext(), BaseMethod.getAnim("out_to_right")), new AnimationEndCallback(){
			
			@Override
			public void onAnimationEnd() {
				// Once the animation ends, the view would be drawn at its laid-out position again.
				// Moving its left margin to the screen width keeps it off to the right until it is
				// removed.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)closeView.getLayoutParams();
				layoutParams.leftMargin = BaseMethod.getOrientationWidth();
				closeView.setLayoutParams(layoutParams);
				
				boolean memberCenterClosed = false;
				
				// Relies on peek() returning the current top on each call. Only removeTopFromStack
				// shrinks the stack, so this loop empties it.
				while (BaseMethod.peek() != null) { 
					// The flag is set if any panel in the stack is a MemberCenterView, not only
					// the top one.
					if (BaseMethod.peek() instanceof MemberCenterView) memberCenterClosed = true;
					((ViewGroup)BaseMethod.getParentView(BaseMethod.peek()).getParent()).removeView(BaseMethod.peek());
					BaseMethod.removeTopFromStack();
				}
				
				// afterCloseMemberCenter needs both a member center in the stack and
				// notifyMemberCenterClose set to true. afterCloseSDK fires on every close that had
				// a panel, but only after the animation ends.
				if (memberCenterClosed) {
					if (notifyMemberCenterClose) BaseMethod.fireNotification("afterCloseMemberCenter",null);
				}
				
				BaseMethod.fireNotification("afterCloseSDK",null);
			}
			
		});
	}

	public static void closeAsLogout() {
		close(false);
	}

	/**
	 * The server id comes from ProductCatalog, last set through setServerId, which showShortCut,
	 * openMemberCenter and openPayment call.
	 */
	public static void createGameRole(Context theContext, String account) {
		BaseMethod.setContext(theContext);
		BaseMethod.getGamePlay().createRole(account, ProductCatalog.getServerId());
	}

	public static void createGameRole(String account) {
		BaseMethod.getGamePlay().createRole(account, ProductCatalog.getServerId());
	}

	/**
	 * Returns the content view so that callers can add their panel after disabling. A panel added
	 * afterwards stays enabled, while the game views under it do not.
	 */
	public static ViewGroup disableContentView() {
		ViewGroup contentView = (ViewGroup)((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
		BaseMethod.disableChildrenView(contentView);
		return contentView;
	}

	public static void enableContentView() {
		ViewGroup contentView = (ViewGroup)((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
		BaseMethod.enableChildrenView(contentView);
	}

	/**
	 * Closes panels without afterCloseMemberCenter and saves the login options with false as the
	 * first value, keeping the stored auto-login value (null counts as false). The Facebook check
	 * is made before setLoginState replaces the login state, and only then are the message and
	 * afterLogout sent.
	 */
	public static void logout() {
		closeAsLogout();
		Boolean enableAutoLogin = AccountStore.getInstance(BaseMethod.getContext()).getAutoLogin();

		if (enableAutoLogin == null) enableAutoLogin = false;

		AccountStore.getInstance(BaseMethod.getContext()).saveLoginOptions(false,enableAutoLogin);

		if (ProductCatalog.isFacebookLogin()) {
			LoginManager.getInstance().logOut();
		}

		ProductCatalog.setLoginState(null, ProductCatalog.AccountType.NOT_LOGIN, null);

		showFloatingMessage("您已經登出，請重新登入");
		BaseMethod.fireNotification("afterLogout",null);
	}

	/**
	 * Same steps as logout(), but it first makes c the context used for the stores and the message
	 * view.
	 */
	public static void logout(Context c) {
		BaseMethod.setContext(c);
		closeAsLogout();
		Boolean enableAutoLogin = AccountStore.getInstance(BaseMethod.getContext()).getAutoLogin();

		if (enableAutoLogin == null) enableAutoLogin = false;

		AccountStore.getInstance(BaseMethod.getContext()).saveLoginOptions(false,enableAutoLogin);

		if (ProductCatalog.isFacebookLogin()) {
			LoginManager.getInstance().logOut();
		}

		ProductCatalog.setLoginState(null, ProductCatalog.AccountType.NOT_LOGIN, null);

		showFloatingMessage("您已經登出，請重新登入");
		BaseMethod.fireNotification("afterLogout",null);
	}

	/**
	 * Every result goes to the Facebook callbackManager first. For request 10001, RESULT_OK fires
	 * afterPurchase only when an "order_result" extra is present, -10001 fires
	 * afterFailedPurchase, and RESULT_CANCELED (0) fires afterCancelPurchase. For example, 10001
	 * with result 0 fires afterCancelPurchase and then falls through to the billing helper.
	 */
	public static Boolean onActivityResult(Context theContext, int requestCode, int resultCode, Intent data) {
		
		callbackManager.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 10001) {

			if (resultCode == Activity.RESULT_OK) {
				if ( data != null && data.getParcelableExtra("order_result") !=null ) {
				 BaseMethod.fireNotification("afterPurchase",null);
				}
			}
			
			else if (resultCode == -10001 ){
				BaseMethod.fireNotification("afterFailedPurchase",null);
			}
			
			else if ( resultCode == Activity.RESULT_CANCELED ){
				BaseMethod.fireNotification("afterCancelPurchase",null);
			}
		}

		// When no in-app billing object exists, true is returned without any further handling.
		return BaseMethod.getInAppBilling() != null ? BaseMethod.getInAppBilling().getBillingHelper().handleActivityResult(requestCode, resultCode, data) : true;
	}

	/**
	 * Call this with the host activity before any other method. It also runs after the activity is
	 * recreated, so that panels left over from the old activity move to the new one.
	 */
	public static void onCreate(final Context thisContext,
										 final String gameId,
										 final String gameKey,
										 final String publicKey,
										 ArrayList<String> productIds,
										 OnCreateExtra extra) {
		if (extra == null) {
			// A null extra is replaced with defaults, so the payment channel and Google Play
			// settings below always have a source.
			extra = new OnCreateExtra();
		}

		createExtra = extra;

		BaseMethod.setContext(thisContext);

		ProductCatalog.setPaymentChannel(extra.getPaymentChannel());
		ProductCatalog.setShowGooglePlay(extra.isShowGooglePlay());

		ProductCatalog.setGameId(gameId);
		ProductCatalog.setGameKey(gameKey);
		ProductCatalog.setPublicKey(publicKey);

		if (productIds != null) {
			// Ids are appended in list order; a null list adds none.
			for (int i = 0; i < productIds.size(); i++) ProductCatalog.addProductId(productIds.get(i));
		}

		BaseMethod.removeTrackedReceivers();

		// Must come after setContext, because it looks up android.R.id.content in the current
		// activity.
		restoreContentViews();

		initFacebookSdk(thisContext);

		// Fetch the advertising id off the main thread.
		new Thread(new Runnable() {

			public void run() {
				try {
					// Runs on a background thread and writes a shared static field. A null id is
					// stored as an empty string, and an exception leaves the previous value in
					// place.
					BaseMethod.advertisingId = AdvertisingIdHelper.getInstance(thisContext).getAdvertisingId();
					if (BaseMethod.advertisingId == null) BaseMethod.advertisingId = "";
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

		}).start();

		// Clears isSDKOpened and slides out any panel restored above, without sending
		// afterCloseMemberCenter.
		close(false);
	}

	/**
	 * Returns true only when the back key was consumed. Any other key, an empty stack, an unlisted
	 * panel type, or a repeat press within 300 ms returns false, so the host handles the key
	 * itself.
	 */
	public static boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}

		// The cast assumes every stacked view is a SlidingPanelView.
		SlidingPanelView v = (SlidingPanelView) BaseMethod.peek();
		if (v == null) return false;

        // Top-level panels close the whole SDK. This is login.AccountBindView;
        // account.AccountBindView is handled by the branch below.
        if (v instanceof com.fenranix.lib.provision.login.LoginView || v instanceof com.fenranix.lib.provision.login.LoginView2 ||
            v instanceof com.fenranix.lib.provision.login.PaymentView || v instanceof com.fenranix.lib.provision.login.RegisterView ||
            v instanceof com.fenranix.lib.provision.login.AccountBindView || v instanceof MemberCenterView) {

            // Ignore repeated back presses within 300 ms.
            if (keyBusy) return false;
            // Set before close() runs, so a second press during the slide-out animation is
            // ignored.
            keyBusy = true;
            BaseMethod.getMainUiHandler().postDelayed(new Runnable(){
                public void run() {
                    keyBusy = false;
                }
            }, 300);

            close();
            return true;
		}
		else if (v instanceof com.fenranix.lib.provision.account.AccountBindView || v instanceof com.fenranix.lib.provision.account.PasswordChangeView ||
                 v instanceof com.fenranix.lib.provision.account.EmailBindView ||
                 v instanceof com.fenranix.lib.provision.login.WebPageView || v instanceof com.fenranix.lib.provision.account.PhoneVerifyView) {

            if (keyBusy) return false;
            keyBusy = true;
            BaseMethod.getMainUiHandler().postDelayed(new Runnable(){
                public void run() {
                    keyBusy = false;
                }
            }, 300);

            // Sub-panels step back inside the SDK instead of closing it.
            v.goBack();
            return true;
		}
		
		return false;
	}

	/**
	 * Only the first entry of grantResults decides between the permission and reject
	 * notifications. A request code that matches none of the ProvisionApi codes fires nothing.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == ProvisionApi.codeFuncStatus) {
				BaseMethod.fireNotification(ProvisionApi.landingPermission,null);
			}
			else if (requestCode == ProvisionApi.codePaymentStep) {
				BaseMethod.fireNotification(ProvisionApi.loginAccountPermission,null);
			}
			else if (requestCode == ProvisionApi.codeAccountList) {
				BaseMethod.fireNotification(ProvisionApi.loginAccountCallbackPermission,null);
			}
			else if (requestCode == ProvisionApi.codeInAppList) {
				BaseMethod.fireNotification(ProvisionApi.loginFacebookPermission,null);
			}
			else if (requestCode == ProvisionApi.codeConsume) {
				BaseMethod.fireNotification(ProvisionApi.loginGuestPermission,null);
			}
			else if (requestCode == ProvisionApi.codeVerify) {
				BaseMethod.fireNotification(ProvisionApi.regbindRegisterPermission,null);
			}
			else if (requestCode == ProvisionApi.codeVerifyResult) {
				BaseMethod.fireNotification(ProvisionApi.regbindBindPermission,null);
			}
		}
		else {
			if (requestCode == ProvisionApi.codeFuncStatus) {
				BaseMethod.fireNotification(ProvisionApi.landingReject,null); 
			}
			else if (requestCode == ProvisionApi.codePaymentStep) {
				BaseMethod.fireNotification(ProvisionApi.loginAccountReject,null);
			}
			else if (requestCode == ProvisionApi.codeAccountList) {
				BaseMethod.fireNotification(ProvisionApi.loginAccountCallbackReject,null);
			}
			else if (requestCode == ProvisionApi.codeInAppList) {
				BaseMethod.fireNotification(ProvisionApi.loginFacebookReject,null);
			}
			else if (requestCode == ProvisionApi.codeConsume) {
				BaseMethod.fireNotification(ProvisionApi.loginGuestReject,null);
			}
			else if (requestCode == ProvisionApi.codeVerify) {
				BaseMethod.fireNotification(ProvisionApi.regbindRegisterReject,null);
			}
			else if (requestCode == ProvisionApi.codeVerifyResult) {
				BaseMethod.fireNotification(ProvisionApi.regbindBindReject,null);
			}
		}
	}

	/**
	 * Neither checks nor sets isSDKOpened; openBind() does that before calling here.
	 */
	public static void openBind(final boolean closeOnBack, final boolean fireCancelOnHide) {
		RelativeLayout rootView = new RelativeLayout(BaseMethod.getContext());
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		final com.fenranix.lib.provision.login.AccountBindView bindView = new com.fenranix.lib.provision.login.AccountBindView(BaseMethod.getContext(), closeOnBack, fireCancelOnHide);
		ViewGroup contentView = disableContentView();
		rootView.addView(bindView);
		contentView.addView(rootView);
	}

	/**
	 * Returns false and opens nothing while another SDK panel is open.
	 */
	public static boolean openBind() {
		if (isSDKOpened) return false;
		isSDKOpened = true;

		openBind(true, false);
		return true;
	}

	public static void openBindingAct(Context theContext) {
		Intent intent = new BindingAct().createIntent(theContext);
		theContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	public static void openLandingAct(Context theContext) {
		Intent intent = new LandingAct().createIntent(theContext);
		theContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	/**
	 * Opens the login panel only when no panel is open and there is no account or only a guest
	 * one. Otherwise, including when a panel is already open, it fires afterLoginFacebook or
	 * afterLoginAccount with the login info and returns false.
	 */
	public static boolean openLogin() {
		if ((!isSDKOpened) && (ProductCatalog.getAccount() == null || ProductCatalog.isGuestLogin())) {
			isSDKOpened = true;

			RelativeLayout rootView = new RelativeLayout(BaseMethod.getContext());
			rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			final com.fenranix.lib.provision.login.LoginView initialView = new com.fenranix.lib.provision.login.LoginView(BaseMethod.getContext());
			ViewGroup contentView = disableContentView();
			rootView.addView(initialView);
			contentView.addView(rootView);

			return true;
		}
		
		BaseMethod.fireNotification(ProductCatalog.isFacebookLogin() ? "afterLoginFacebook" : "afterLoginAccount",ProductCatalog.getLoginInfo());

		return false;
	}

	public static void openMemberCenter(String serverId) {
       // Stored before the checks, so the server id is set even when a dialog is shown instead of
       // the panel.
       ProductCatalog.setServerId(serverId);
        if (ProductCatalog.getAccount() == null) {
			// With no account, the dialog's button fires closeActivity, which lets a hosting
			// activity finish.
			BaseMethod.newAlertDialog("錯誤", "請先登入", "確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseMethod.fireNotification("closeActivity", null);
				}
			}, null, null);
			return;
		}

		if (ProductCatalog.isGuestLogin()) {
			// A guest account must be bound first. Confirming launches BindingAct; cancelling
			// fires afterCancelMemberCenterBindAccount and then closeActivity.
			BaseMethod.newAlertDialog(null, "請先進行帳號綁定", "確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startBinding(BaseMethod.getContext(),true, true);
				}
			}, "取消", new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int which) {
					BaseMethod.fireNotification("afterCancelMemberCenterBindAccount", null);
				    BaseMethod.fireNotification("closeActivity", null);
				}
			});
			return;
		}

		// If a panel is already open, the method returns with no notification.
		if (isSDKOpened) return;
		isSDKOpened = true;

		RelativeLayout rootView = new RelativeLayout(BaseMethod.getContext());
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		final MemberCenterView initialView = new MemberCenterView(BaseMethod.getContext());
		ViewGroup contentView = disableContentView();
		rootView.addView(initialView);
		contentView.addView(rootView);
	}

	public static void openMemberCenterAct(Context theContext, String serverId) {
		Intent intent = new MemberCenterAct().newIntent(theContext, serverId);
		theContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	public static void openPayment(String account, String toAccount, String productId, String serverId, String extra) {
	    
	    // Same gates as openMemberCenter, including the same afterCancelMemberCenterBindAccount
	    // notification when the guest prompt is cancelled.
	    ProductCatalog.setServerId(serverId);
	    
		if (ProductCatalog.getAccount() == null) {
			BaseMethod.newAlertDialog("錯誤", "請先登入", "確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					BaseMethod.fireNotification("closeActivity", null);
				}
			}, null, null);
			return;
		}

		if (ProductCatalog.isGuestLogin()) {
			BaseMethod.newAlertDialog(null, "請先進行帳號綁定", "確定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startBinding(BaseMethod.getContext(),true, true);
				}
			}, "取消", new DialogInterface.OnClickListener() {
				@Override
					public void onClick(DialogInterface dialog, int which) {
				    BaseMethod.fireNotification("afterCancelMemberCenterBindAccount", null);
				    BaseMethod.fireNotification("closeActivity", null);
				}
			});
			return;
		}

		if (isSDKOpened) return;
		isSDKOpened = true;

		// Stored only after all the gates pass, so a rejected call leaves the previous extra in
		// place.
		GameProxy.extra = extra;

		RelativeLayout rootView = new RelativeLayout(BaseMethod.getContext());
		rootView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		// serverId reaches the view through ProductCatalog.getServerId(), set at the top of this
		// method.
		final com.fenranix.lib.provision.login.PaymentView initialView = new com.fenranix.lib.provision.login.PaymentView(BaseMethod.getContext(), account, toAccount, ProductCatalog.getServerId(), productId, ProductCatalog.isShowGooglePlay());
		ViewGroup contentView = disableContentView();
		rootView.addView(initialView);
		contentView.addView(rootView);
	}

	public static void openPaymentAct(Context theContext, String account, String toAccount, String productId, String serverId, String extra) {
		Intent intent = new PaymentAct().createPaymentIntent(theContext, account, toAccount, productId, serverId, extra);
		theContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	/**
	 * Does not disable the content view or touch isSDKOpened, so the message sits above whatever
	 * is showing.
	 */
	public static void showFloatingMessage(Context theContext, String text) {
		BaseMethod.setContext(theContext);
		RelativeLayout rootView = new RelativeLayout(BaseMethod.getContext());
		TopToastView toast = new TopToastView(BaseMethod.getContext());
		toast.showMessage(text);
		ViewGroup contentView = (ViewGroup)((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
		rootView.addView(toast);
		contentView.addView(rootView);
	}

	public static void showFloatingMessage(String text) {
		RelativeLayout rootView = new RelativeLayout(BaseMethod.getContext());
		TopToastView toast = new TopToastView(BaseMethod.getContext());
		toast.showMessage(text);
		ViewGroup contentView = (ViewGroup)((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
		rootView.addView(toast);
		contentView.addView(rootView);
	}

	/**
	 * The server id is updated on every call, but only one floating button is ever created. It
	 * fades in from alpha 0 to 1 over 300 ms, and restoreContentViews moves it to the next
	 * activity.
	 */
	public static void showShortCut(Context theContext, String serverId) {
		BaseMethod.setContext(theContext);
		
		ProductCatalog.setServerId(serverId);
		
		if (BaseMethod.floatView != null) return;
		
		RelativeLayout rootView = new RelativeLayout(BaseMethod.getContext());
		BaseMethod.floatView = new FloatingButton(BaseMethod.getContext());
		ViewGroup contentView = (ViewGroup)((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
		rootView.addView(BaseMethod.floatView);
		contentView.addView(rootView);
		BaseMethod.applyAlphaAnimation(rootView, 0.0f, 1.0f, 300);
	}

	public static void showShortCut(String serverId) {
	    
	    ProductCatalog.setServerId(serverId);
	    
		if (BaseMethod.floatView != null) return;
		
		RelativeLayout rootView = new RelativeLayout(BaseMethod.getContext());

		BaseMethod.floatView = new FloatingButton(BaseMethod.getContext());
		ViewGroup contentView = (ViewGroup)((Activity) BaseMethod.getContext()).findViewById(android.R.id.content);
		rootView.addView(BaseMethod.floatView);
		contentView.addView(rootView);
		
		BaseMethod.applyAlphaAnimation(rootView, 0.0f, 1.0f, 300);
	}
}
