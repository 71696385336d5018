/*
 * Builds and runs a sliding account-binding panel. The constructor registers listeners for the
 * permission-granted and permission-rejected notifications, then showBindPage adds the toolbar,
 * lays out the form and registers a listener for the bind response. The bind button checks the
 * inputs and consent flags, shows a progress dialog and calls submitBind, which hands the account
 * and password to ProvisionApi.regbindBind. The response listener clears busy, parses the payload,
 * and then either shows an alert or stores the login state, shows a toast and fires
 * afterAccountBind half a second later. Receivers are kept in two lists: goBack unregisters the
 * bind-response ones and onDetachedFromWindow removes the permission ones.
 */
package com.fenranix.lib.provision.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Account-binding panel: a form for account, password and confirmation, two consent tick boxes and
 * a bind button. The bind request is sent only after both boxes are ticked and the two password
 * fields match exactly. The `busy` flag blocks repeat taps while a request is in flight.
 */
public class AccountBindView extends SlidingPanelView {
	/**
	 * Assigned in buildForm; the bind button's checks and submitBind read these, so buildForm must
	 * have run before any tap or permission notification reaches them.
	 */
	private EditText accountInput;
	private EditText passwordInput;
	private EditText confirmInput;
	private ImageView memberTickBox;
	private ImageView privacyTickBox;
	/**
	 * Consent flags start false and change only when the matching tick box is tapped. Each tap
	 * flips the flag and swaps the image between tick_box and tick_in. The bind button refuses to
	 * submit unless both flags are true.
	 */
	private boolean memberAgreed;
	private boolean privacyAgreed;
	
	private LinearLayout formLayout;
	
	/**
	 * Holds the receivers added by showBindPage. goBack unregisters them through the local
	 * broadcast manager.
	 */
	private List<BroadcastReceiver> bindResultReceivers = new ArrayList<BroadcastReceiver>();
    /**
     * Created on the constructing thread and used only to post the afterAccountBind notification
     * 500 ms after a successful bind.
     */
    private Handler handler = new Handler();
	
    /**
     * Holds the permission-grant and permission-reject receivers registered in the constructor.
     * onDetachedFromWindow removes them with BaseMethod.removeReceiver.
     */
    List<BroadcastReceiver> notificationReceivers = new ArrayList<BroadcastReceiver>();
    /**
     * Passed negated to showBindPage: when closeOnBack is true the toolbar gets no back button,
     * and when it is false it gets one.
     */
    private boolean closeOnBack;
    /**
     * When true, closeGame also fires afterCancelMemberCenterBindAccount with no payload.
     */
    private boolean fireCancelOnHide;
	/**
	 * Registers both permission listeners first, then stores the flags and builds the page. By the
	 * time the constructor returns, the form fields exist and three receivers are registered: two
	 * permission receivers and one bind receiver.
	 */
	public AccountBindView(Context context, boolean closeOnBack, boolean fireCancelOnHide) {
		super(context);
		
		// On permission granted, the bind request is sent with whatever the inputs hold now.
		// `busy` is cleared so the button works again.
		notificationReceivers.add(BaseMethod.listenNotification(ProvisionApi.regbindRegisterPermission, new ApiCallBack() {
			@Override
			public void run() {				
	    		submitBind();
	    		
	    		busy = false;
	    		BaseMethod.hideProgressDialog();
				
			}
		}));
		
		// On rejection no bind request is sent. busy is cleared, the progress dialog is closed and
		// an error alert is shown, so the button accepts a new tap.
		notificationReceivers.add(BaseMethod.listenNotification(ProvisionApi.regbindRegisterReject, new ApiCallBack() {
			@Override
			public void run() {
				busy = false;
				BaseMethod.hideProgressDialog();
				BaseMethod.newAlertDialog(
						"錯誤",
						"未授權讀取手機資訊，無法進行登入");
			}
		}));
		
		this.closeOnBack = closeOnBack;
		this.fireCancelOnHide = fireCancelOnHide;
		
		showBindPage(!closeOnBack);
	}
	/**
	 * Re-centres the 274-unit form inside the panel. With panelWidth
	 * 400 and scale 1, left padding is (400-274)/2 = 63.
	 */
	private void applyFormPadding(){
		scrollView.setPadding((panelWidth -BaseMethod.getScaleSize(274))/2, 0, 0, 0 );
	}
	
	/**
	 * Builds a vertical 274-unit-wide column holding three input rows, two consent rows and the
	 * bind button, then adds it to scrollView. It assigns the input and tick-box fields that the
	 * click handlers, hideKeyboard and submitBind use.
	 */
	private void buildForm(){
		
		formLayout = new LinearLayout(getContext());
		formLayout.setOrientation(LinearLayout.VERTICAL);
		formLayout.setLayoutParams(BaseMethod.initLinearLayoutParams(
				BaseMethod.getScaleSize(274), ViewGroup.LayoutParams.WRAP_CONTENT, 
				0,0, 0, 0));
		
		// Padding is set here as well as in applyLayoutParams, so the column starts centred before
		// any relayout.
		applyFormPadding();
		
			/* margin */
			LinearLayout accountRow = new LinearLayout(getContext());
			accountRow.setLayoutParams(BaseMethod.initLinearLayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					0,0, 0, 0));
			
			// The first row gets 10 units of top padding and the later rows get 5, which leaves a
			// larger gap above the account field.
			accountRow.setPadding(BaseMethod.getScaleSize(0), 
										  BaseMethod.getScaleSize(10), 
										  BaseMethod.getScaleSize(0), 
										  BaseMethod.getScaleSize(5));
			
		
				RelativeLayout accountFrame = new RelativeLayout(getContext());
				accountFrame.setLayoutParams(BaseMethod.initLayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT, 
						0,0, 0, 0));
				
					ImageView accountBackground = new ImageView(getContext());
					accountBackground.setImageResource(BaseMethod.getDrawable("id_textin"));
					accountBackground.setLayoutParams(new RelativeLayout.LayoutParams(
							BaseMethod.getScaleSize(274), 
							BaseMethod.getScaleSize(35)
							));
					
					accountFrame.addView(accountBackground);
			
				/* margin */
				RelativeLayout accountFieldContainer = new RelativeLayout(getContext());
				RelativeLayout.LayoutParams accountFieldParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), 
									   ViewGroup.LayoutParams.WRAP_CONTENT);
				accountFieldContainer.setLayoutParams(accountFieldParams);
				
				// Both halves of the sum are the same difference, 274 minus 220. At scale 1 this
				// gives 27 + 27 = 54, and 54 + 220 = 274, so the field ends flush with the
				// background's right edge and the left 54 units of the image stay uncovered.
				accountFieldParams.leftMargin= (BaseMethod.getScaleSize(274) 
						- accountFieldContainer.getLayoutParams().width)/2 
								+(accountBackground.getLayoutParams().width 
								 -accountFieldContainer.getLayoutParams().width)/2;
				
				
					accountInput = new EditText(getContext());
					accountInput.setSingleLine();
					// A transparent background lets the id_textin image behind the field show
					// through as its frame.
					accountInput.setBackgroundColor(0);
					accountInput.setTextSize(14);
					accountInput.setPadding(BaseMethod.getScaleSize(8),
											BaseMethod.getScaleSize(7), 
								 			BaseMethod.getScaleSize(8), 
								 			BaseMethod.getScaleSize(7));
					accountInput.setTextColor(Color.WHITE);
					accountInput.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					accountInput.setHint("請輸入5-20個英文或數字");
					accountInput.setHintTextColor(Color.WHITE);
					accountFieldContainer.addView(accountInput);
					
				accountFrame.addView(accountFieldContainer);
				
			accountRow.addView(accountFrame);
		formLayout.addView(accountRow);
		
			/* margin */
			LinearLayout passwordRow = new LinearLayout(getContext());
			passwordRow.setLayoutParams(BaseMethod.initLinearLayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					0,0, 0, 0));
			
			passwordRow.setPadding(BaseMethod.getScaleSize(0), 
										  BaseMethod.getScaleSize(5), 
										  BaseMethod.getScaleSize(0), 
										  BaseMethod.getScaleSize(5));
			
		
				RelativeLayout passwordFrame = new RelativeLayout(getContext());
				passwordFrame.setLayoutParams(BaseMethod.initLayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 
						0,0, 0, 0));
				
					ImageView passwordBackground = new ImageView(getContext());
					passwordBackground.setImageResource(BaseMethod.getDrawable("pass_textin"));
					passwordBackground.setLayoutParams(new RelativeLayout.LayoutParams(
							BaseMethod.getScaleSize(274), 
							BaseMethod.getScaleSize(35)
							));
					
					passwordFrame.addView(passwordBackground);
			
				/* margin */
				RelativeLayout passwordFieldContainer = new RelativeLayout(getContext());
				RelativeLayout.LayoutParams passwordFieldParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(220), 
									   ViewGroup.LayoutParams.WRAP_CONTENT);
				passwordFieldContainer.setLayoutParams(passwordFieldParams);
				
				// Uses the same formula as the account row: at scale 1 the margin is 54, and the
				// field ends at the background's right edge.
				passwordFieldParams.leftMargin= (BaseMethod.getScaleSize(274) 
											- passwordFieldContainer.getLayoutParams().width)/2 
									   +(passwordBackground.getLayoutParams().width 
								         -passwordFieldContainer.getLayoutParams().width)/2;
				
				
					passwordInput = new EditText(getContext());
					passwordInput.setSingleLine();
					passwordInput.setBackgroundColor(0);
					// Masks the characters on screen only. getText still returns the plain text
					// that submitBind sends.
					passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					passwordInput.setTextColor(Color.WHITE);
					passwordInput.setTextSize(14);
					passwordInput.setPadding(BaseMethod.getScaleSize(8),
											 BaseMethod.getScaleSize(7), 
								 			 BaseMethod.getScaleSize(8), 
								 			 BaseMethod.getScaleSize(7));
					passwordInput.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					passwordInput.setHint("請輸入6-20個英文或數字字元");
					passwordInput.setHintTextColor(Color.WHITE);
					passwordFieldContainer.addView(passwordInput);
					
				passwordFrame.addView(passwordFieldContainer);
				
				
			passwordRow.addView(passwordFrame);
		formLayout.addView(passwordRow);
		
			/* margin */
			LinearLayout confirmRow = new LinearLayout(getContext());
			confirmRow.setLayoutParams(BaseMethod.initLinearLayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 
					0,0, 0, 0));
			
			confirmRow.setPadding(BaseMethod.getScaleSize(0), 
					BaseMethod.getScaleSize(5), 
					BaseMethod.getScaleSize(0), 
					BaseMethod.getScaleSize(5));
		
				RelativeLayout confirmFrame = new RelativeLayout(getContext());
				confirmFrame.setLayoutParams(BaseMethod.initLayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 
						0,0, 0, 0));
				
					ImageView confirmBackground = new ImageView(getContext());
					confirmBackground.setImageResource(BaseMethod.getDrawable("recheck_pass"));
					confirmBackground.setLayoutParams(new RelativeLayout.LayoutParams(
							BaseMethod.getScaleSize(274), 
							BaseMethod.getScaleSize(35) 
							));
					
					confirmFrame.addView(confirmBackground);
					
				/* margin */
				RelativeLayout confirmFieldContainer = new RelativeLayout(getContext());
				// The confirmation field is narrower, so the formula gives (274-190)/2 twice,
				// which is 42 + 42 = 84 at scale 1. This field also ends at the background's right
				// edge.
				RelativeLayout.LayoutParams confirmFieldParams = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(190),
									   ViewGroup.LayoutParams.WRAP_CONTENT);
				confirmFieldContainer.setLayoutParams(confirmFieldParams);
				
				confirmFieldParams.leftMargin= (BaseMethod.getScaleSize(274) 
											- confirmFieldContainer.getLayoutParams().width)/2 
									   +(confirmBackground.getLayoutParams().width 
								         -confirmFieldContainer.getLayoutParams().width)/2;
				
				
					confirmInput = new EditText(getContext());
					confirmInput.setSingleLine();
					confirmInput.setBackgroundColor(0);
					// Masked like the password field. Its text is only compared at click time and
					// is never sent.
					confirmInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
					confirmInput.setTextColor(Color.WHITE);
					confirmInput.setTextSize(14);
					confirmInput.setPadding(BaseMethod.getScaleSize(8),
							 				BaseMethod.getScaleSize(7), 
							 				BaseMethod.getScaleSize(8), 
							 				BaseMethod.getScaleSize(7));
					confirmInput.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					confirmFieldContainer.addView(confirmInput);
					confirmInput.setHint("請再輸入上述密碼進行確認");
					confirmInput.setHintTextColor(Color.WHITE);
				confirmFrame.addView(confirmFieldContainer);
				
			confirmRow.addView(confirmFrame);
		formLayout.addView(confirmRow);
		
		LinearLayout memberServiceLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams memberServiceParams = new LinearLayout.LayoutParams(
															BaseMethod.getScaleSize(274),
															BaseMethod.getScaleSize(35)
															);
	
		memberServiceLayout.setLayoutParams(memberServiceParams);
		
		memberServiceLayout.setPadding(BaseMethod.getScaleSize(0), 
								 BaseMethod.getScaleSize(0), 
								 BaseMethod.getScaleSize(0), 
								 BaseMethod.getScaleSize(0));
		/* tick box click area*/
		RelativeLayout tickBoxMember = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
		memberTickBox = new ImageView(this.getContext());
		memberTickBox.setImageResource(BaseMethod.getDrawable("tick_box"));
		RelativeLayout.LayoutParams tickBoxImageParams = new RelativeLayout.LayoutParams(
															BaseMethod.getScaleSize(16),
															BaseMethod.getScaleSize(16)
															);
		memberTickBox.setLayoutParams(tickBoxImageParams);
		// The 10-unit left and top margins place the 16-unit box inside the 36-unit tap area.
		tickBoxImageParams.leftMargin = BaseMethod.getScaleSize(10);
		tickBoxImageParams.topMargin = BaseMethod.getScaleSize(10);
		tickBoxMember.addView(memberTickBox);
		
		memberServiceLayout.addView(tickBoxMember);
		memberServiceLayout.setClickable(true);
		
		/* tick member service */
		tickBoxMember.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Flips the flag. The image is then chosen from the new value, so after each tap
				// the box shows the current state.
				memberAgreed = memberAgreed ?  false : true;
				memberTickBox.setImageResource(
						BaseMethod.getDrawable(
							memberAgreed ? "tick_in" : "tick_box"));
			}
		});
		
		
		
		RelativeLayout serviceClick = BaseMethod.createContainer(
										87, 
										36, 
										0, 0, 
										0, 0
										);
		ImageView memberText = new ImageView(this.getContext());
		memberText.setImageResource(BaseMethod.getDrawable("member_service"));
		RelativeLayout.LayoutParams memberServiceImageParams = new RelativeLayout.LayoutParams(
																		BaseMethod.getScaleSize(87),
																		BaseMethod.getScaleSize(16)
																		);
		memberText.setLayoutParams(memberServiceImageParams);
		memberServiceImageParams.topMargin = BaseMethod.getScaleSize(10);
		serviceClick.setClickable(true);

		/* member service click area */
		serviceClick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Slides this panel left by screenWidth over 300 ms, passing the tag
				// afterLeaveBindView, and stacks a web page view on the same parent. The form and
				// its state remain in place behind it.
				BaseMethod.applyAnimation(AccountBindView.this, (-screenWidth), 0, 300, "afterLeaveBindView");
				WebPageView web = new WebPageView(getContext(),"http://www.publisher.example/m_services");
				((ViewGroup) getParent()).addView(web);
			}
		});
		
		serviceClick.addView(memberText);
		
		// The layout and the reference width are both 274 units, so this margin is 0.
		memberServiceParams.leftMargin= (BaseMethod.getScaleSize(274) 
				- memberServiceLayout.getLayoutParams().width)/2;
		memberServiceLayout.addView(serviceClick);
		formLayout.addView(memberServiceLayout);
		
		
		
		LinearLayout privacyLayout = new LinearLayout(getContext());
		LinearLayout.LayoutParams privacyParams = new LinearLayout.LayoutParams(
														BaseMethod.getScaleSize(274),
														BaseMethod.getScaleSize(35)
														);
		privacyLayout.setLayoutParams(privacyParams);
		
		privacyLayout.setPadding(BaseMethod.getScaleSize(0), 
								 BaseMethod.getScaleSize(0), 
								 BaseMethod.getScaleSize(0), 
								 BaseMethod.getScaleSize(0));
		
		RelativeLayout tickBoxPrivacy = BaseMethod.createContainer(36, 36, 0, 0, 0, 0);
		privacyTickBox = new ImageView(this.getContext());
		privacyTickBox.setImageResource(BaseMethod.getDrawable("tick_box"));
		RelativeLayout.LayoutParams tickBoxPrivacyImageParams = new RelativeLayout.LayoutParams(
																BaseMethod.getScaleSize(16),
																BaseMethod.getScaleSize(16)
																);
    	privacyTickBox.setLayoutParams(tickBoxPrivacyImageParams);
    	
    	tickBoxPrivacyImageParams.topMargin = BaseMethod.getScaleSize(10);
    	tickBoxPrivacyImageParams.leftMargin = BaseMethod.getScaleSize(10);
    	
		tickBoxPrivacy.addView(privacyTickBox);
		
		privacyLayout.addView(tickBoxPrivacy);
		privacyLayout.setClickable(true);
		
		
		tickBoxPrivacy.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Same toggle as the member box: it flips the flag, then picks tick_in or tick_box
				// from the new value.
				privacyAgreed = privacyAgreed ?  false : true;
				privacyTickBox.setImageResource(
						BaseMethod.getDrawable(
						privacyAgreed ? "tick_in" : "tick_box"));
			}
		});
		
		
		RelativeLayout privacyText = BaseMethod.createContainer(
										101, 
										36, 
										0, 0, 
										0, 0
										);
		ImageView privacyTextImage = new ImageView(this.getContext());
		privacyTextImage.setImageResource(BaseMethod.getDrawable("person_agree"));
		RelativeLayout.LayoutParams privacyImageParams = new RelativeLayout.LayoutParams(
																	BaseMethod.getScaleSize(101),
																	BaseMethod.getScaleSize(16)
																	);
		privacyImageParams.topMargin = BaseMethod.getScaleSize(10);
		privacyTextImage.setLayoutParams(privacyImageParams);
		/* privacy policy click area */
		privacyTextImage.setClickable(true);
		// Here the image itself takes the tap, whereas the member-service row puts its listener on
		// the surrounding container.
		privacyTextImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseMethod.applyAnimation(AccountBindView.this, (-screenWidth), 0, 300, "afterLeaveBindView");
				WebPageView web = new WebPageView(getContext(),"http://www.publisher.example/m_privacy");
				((ViewGroup) getParent()).addView(web);
			}
		});
		
		privacyText.addView(privacyTextImage);
		
		// As with the member row, both widths are 274 units, so the margin is 0.
		privacyParams.leftMargin= (BaseMethod.getScaleSize(274) 
				- privacyLayout.getLayoutParams().width)/2;
		privacyLayout.addView(privacyText);
		formLayout.addView(privacyLayout);
		
		LinearLayout bindButtonRow = new LinearLayout(getContext());
		bindButtonRow.setLayoutParams(BaseMethod.initLinearLayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 
				0,0, 0, 0));
		
		bindButtonRow.setPadding(BaseMethod.getScaleSize(0), 
									  BaseMethod.getScaleSize(5), 
									  BaseMethod.getScaleSize(0), 
									  BaseMethod.getScaleSize(5));
		
	
			RelativeLayout bindButtonFrame = new RelativeLayout(getContext());
			bindButtonFrame.setLayoutParams(new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
				ImageView btnImage = new ImageView(getContext());
				btnImage.setImageResource(BaseMethod.getDrawable("bindid_btn"));
				btnImage.setLayoutParams(new RelativeLayout.LayoutParams(
						BaseMethod.getScaleSize(274), 
						BaseMethod.getScaleSize(35)
						));

			
				btnImage.setClickable(true);
				btnImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						String alertMessage;
						// Ignores taps while a request or its permission check is pending. Every
						// early return below must reset `busy`, or the button stays dead.
						if(busy) return;
							busy = true;
						/* 未輸入帳號密碼 */
						if ((accountInput.getText() == null || accountInput.getText().length() <= 0)
							|| (passwordInput.getText() == null || passwordInput.getText().length() <= 0)
							|| (confirmInput.getText() == null || confirmInput.getText().length() <= 0)
							|| !memberAgreed || !privacyAgreed ) {
								// One message covers an unticked box. When both boxes are ticked,
								// reaching this branch means one of the three fields is empty, and
								// that case gets the second message.
								if(!memberAgreed || !privacyAgreed){
									alertMessage = "請勾選會員服務條款及個人資料同意書";
								}else{
									alertMessage = "請再次確認密碼";
								}
								busy = false;
								BaseMethod.hideProgressDialog();
								BaseMethod.newAlertDialog(
										"錯誤",
										alertMessage);
								return;
							}
						// Exact, case-sensitive comparison in which spaces count, so "abc " and
						// "abc" do not match and the mismatch alert is shown.
						if(passwordInput.getText().toString()
								.equals(confirmInput.getText().toString())){
						
				    		// On this path busy stays true until the bind-response listener or a
				    		// permission listener clears it.
				    		BaseMethod.showProgressDialog("請稍候");
				    		/* 手機hide Keyboard */
				    		hideKeyboard();
							/* bind request */
				    		submitBind();
						}else{
							busy = false;
							BaseMethod.hideProgressDialog();
							BaseMethod.newAlertDialog(
									"錯誤",
									"請再次確認密碼");
						}
					}
				});
			bindButtonFrame.addView(btnImage);
		bindButtonRow.addView(bindButtonFrame);
	formLayout.addView(bindButtonRow);
	
	scrollView.addView(formLayout);
	
	}
	
	/**
	 * Asks the input method manager to close the keyboard once per field window token, so
	 * whichever field has focus loses its keyboard before the progress dialog shows.
	 */
	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(accountInput.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(confirmInput.getWindowToken(), 0);
	}
	
	/**
	 * Adds the toolbar, builds the form, animates in from the right, and registers a bind-response
	 * listener. Each call adds one more listener to bindResultReceivers.
	 */
	public void showBindPage(boolean enableBackButton) {
		addToolbar(enableBackButton, 
				createIconView(BaseMethod.getDrawable("blandid_title"), 216, 27), 
				true);
		buildForm();
		BaseMethod.applyAnimation(this, AnimationUtils.loadAnimation(getContext(), BaseMethod.getAnim("in_from_right")),
				null);
		// The payload comes from getInfo(). An error value of "true" gives a generic alert, a
		// status of "0" is treated as success, and any other status shows the response's message
		// field in an alert.
		BroadcastReceiver receiver =BaseMethod.listenNotification("api_sdkuser_regbind_bind", new ApiCallBack() {
			public void run() {
				
				// busy and the progress dialog are reset before the payload is read, so each
				// outcome below leaves the button ready for another tap.
				busy = false;
				BaseMethod.hideProgressDialog();
				
				JSONObject jsonData = ProvisionApi.parseInfo(getInfo());
				if(jsonData.optString("error") != null && jsonData.optString("error").equals("true")){
					BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");
				}else if(jsonData.optString("status") == null || jsonData.optString("status").equals("0")){
					Log.w("provision", "bind status:"+ jsonData.optString("status"));
					/* bind success -> member account:toke */
					
					
					JSONObject info = jsonData.optJSONObject("info");
					// Records the account from the nested info object with the ICAN_USER type and
					// the raw info value from the callback.
					ProductCatalog.setLoginState(info.optString("account"), 
							ProductCatalog.AccountType.ICAN_USER,  
							getInfo().get("info"));
					
					Toast.makeText(getContext(), "綁定成功", Toast.LENGTH_LONG).show();
					
		            // afterAccountBind is posted to the handler and fires 500 ms after the toast,
		            // carrying the same info value that was just stored.
		            handler.postDelayed(new Runnable() {
		                public void run() {
		                    BaseMethod.fireNotification("afterAccountBind", getInfo().get("info"));
		                }
		            }, 500);
				}else{
					Log.e("provision", "bind status:"+ jsonData.optString("status"));
					BaseMethod.newAlertDialog("錯誤", jsonData.optString("message"));
				}
			}
		});
		// Each call to showBindPage adds one receiver to this list, and goBack later walks the
		// whole list to unregister them.
		bindResultReceivers.add(receiver);
	}

	@Override
	protected void applyLayoutParams() {
		// Re-centres the form each time the base layout is reapplied, using the panelWidth in
		// effect at that moment.
		super.applyLayoutParams();
		
		applyFormPadding();
	}


	@Override
	public void closeGame(){
		// The base close runs first, and then, only if fireCancelOnHide was set, the cancel
		// notification is fired.
		super.closeGame();
		
		if(fireCancelOnHide) {
			BaseMethod.fireNotification("afterCancelMemberCenterBindAccount", null);		
		}
	}
	
	@Override
	public void goBack() {
		super.goBack();
		/* unregister */
		for(int i = 0; i < bindResultReceivers.size(); i++){
			BaseMethod.getLocalBroadcastManager().unregisterReceiver(bindResultReceivers.get(i)); 
		}
	}
	
	/**
	 * Sends only the account and password fields. The outcome arrives as the
	 * api_sdkuser_regbind_bind notification handled by the listener from showBindPage. Both the
	 * bind button and the permission-granted listener call this.
	 */
	void submitBind(){
		/* bind request */
		ProvisionApi.regbindBind(accountInput.getText().toString(),
				passwordInput.getText().toString());
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The size check only skips an empty loop. Every receiver the constructor added is passed
		// to removeReceiver when the view leaves its window.
		if(notificationReceivers.size()>0){
			for(BroadcastReceiver br: notificationReceivers){
				BaseMethod.removeReceiver(br);
			}
		}
	}
}
