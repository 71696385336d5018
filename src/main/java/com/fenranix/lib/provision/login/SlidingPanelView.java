package com.fenranix.lib.provision.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.fenranix.lib.AnimationEndCallback;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.provision.GameProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * Base view for sliding panels: a centred panel with a title bar and a scrollable
 * content area. Panels are kept on the stack held by BaseMethod.
 */

public class SlidingPanelView extends RelativeLayout {
	
	private int phoneLongSide = 853;
	private int phoneShortSide = 480;
	private int tabletLongSide = 1280;
	private int tabletShortSide = 720;
    private int wideLongSide = 1680;
	private int wideShortSide = 960;
	protected int titleBarDp = 45;
	protected int panelHeight;
	protected int panelWidth;
	protected int screenHeight;
	protected int screenWidth;
    private boolean hasOverlay = false;
	private boolean defaultLandscape = false;
	private List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	private String lastOrientation = null;
	protected RelativeLayout titleBar;
	public OrientationEventListener orientationListener;
	protected RelativeLayout contentArea;
	protected ScrollView scrollView;
	private ImageView titleImage;
	protected RelativeLayout panelContainer;
	private ImageView backButton;
	private ImageView closeButton;
	private ProgressDialog progressDialog;
	private Context context;
	private Handler handler=new Handler();
	public Boolean busy=false;
 	
 	/**
 	 * This form only computes dimensions. It creates no orientation listener, does not push onto
 	 * the stack and builds no layout, so titleBar, contentArea and scrollView stay null.
 	 */
 	public SlidingPanelView(Context c, Boolean isTelepathy) {
 		super(c);
 		this.context = c;
 		
		initDimensions();
	}
	/**
	 * Instantiates a new Sliding panel view.
	 *
	 * @param c the c
	 */
 	public SlidingPanelView(Context c) {
		super(c);
		this.context = c;
		// The listener is enabled before buildLayout runs, so updateOrientation can reach
		// applyLayoutParams while the child views are still null. That is why every block there
		// checks for null.
		this.createOrientationListener();
 		this.orientationListener.enable();
 		// Dimensions must be known before buildLayout, which sizes and centres every child from
 		// panelWidth, panelHeight, screenWidth and screenHeight.
 		this.initDimensions();
 		this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
 		this.pushToStack();
 	 	Animation myAnimation = AnimationUtils.loadAnimation(c, BaseMethod.getAnim("in_from_right"));
 	 	BaseMethod.applyAnimation(this, myAnimation, null);
 	 	this.buildLayout();
 	}
	
	/**
	 * Pop to the nth level.
	 *
	 */
	private void dismissToDepth(int depth)
	{
		// Animate the panel that is being removed
		
		Animation myAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_right") );
		BaseMethod.applyAnimation(
			this,
			myAnimation,
			new AnimationEndCallback() {
				@Override
				public void onAnimationEnd() {
					((RelativeLayout.LayoutParams)getLayoutParams()).leftMargin = BaseMethod
							.getOrientationWidth();
				}
			}
		);
		ViewGroup parent = BaseMethod.getParentView(this);
		parent.removeView(this);
		// Remove all of the panels above the depth you are going to
		while(true)
		{
			// Remove from root view
			// Remove from the stack and continue while
			// there are more than n items in the stack
			BaseMethod.removeTopFromStack();

			if(BaseMethod.getStackSize() <= depth)
			{
				break;
			}
			
			final SlidingPanelView topView = (SlidingPanelView)BaseMethod.peek();
			topView.unregisterReceivers();
			parent.removeView(topView);
		}
		// Animate the panel we are returning to
		ViewGroup panel = (ViewGroup)BaseMethod.peek();
		
		// restorePanel ignores a null panel, so an empty stack here only skips the return
		// animation.
		this.restorePanel(panel);
	}
 	
 	/**
 	 * This method sets all of the layout params for the base panel view class
 	 */
 	private void buildLayout()
 	{
 		panelContainer = new RelativeLayout(this.context);
 			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.panelWidth, this.panelHeight);
 			this.panelContainer.setLayoutParams(lp);
 			// Centres the panel on screen. For example, screenWidth 1920 and panelWidth 960 give a
 			// left margin of (1920-960)/2 = 480. On phones the panel equals the screen, so both
 			// margins are 0.
 			lp.leftMargin = (this.screenWidth-this.panelWidth)/2;
 			lp.topMargin = (this.screenHeight-this.panelHeight)/2;
 			this.addView(this.panelContainer);
 			
 			//outline
 			RelativeLayout outlineBox = BaseMethod.createContainer(RelativeLayout.LayoutParams.MATCH_PARENT, this.titleBarDp, 0, 0, 0, 0);
 			
 			titleBar = new RelativeLayout(this.context);
 				titleBar.setBackgroundColor(Color.LTGRAY);
 				// One scaled unit shorter than the white outline box, which leaves a white line
 				// under the grey bar.
 				lp = new RelativeLayout.LayoutParams(this.panelWidth, BaseMethod.getScaleSize(this.titleBarDp-1));
 				titleBar.setLayoutParams(lp);
 				
			outlineBox.setBackgroundColor(Color.WHITE);
 			outlineBox.addView(titleBar);
 			this.panelContainer.addView(outlineBox);
 			 			
 			contentArea = new RelativeLayout(this.context);
 				contentArea.setBackgroundColor(Color.WHITE);
 				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.panelHeight - BaseMethod.getScaleSize(this.titleBarDp));
 				contentArea.setLayoutParams(lp);
 				lp.topMargin = BaseMethod.getScaleSize(this.titleBarDp);
 				scrollView = new ScrollView(context);
 					scrollView.setBackgroundColor(Color.WHITE);
 					// Two scaled units narrower and shorter than the content area. With titleBarDp
 					// 45 the height is panelHeight - scale(47) against panelHeight - scale(45) for
 					// contentArea.
 					FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(this.panelWidth-BaseMethod.getScaleSize(2), this.panelHeight - BaseMethod.getScaleSize(this.titleBarDp + 2));
 					scrollView.setLayoutParams(flp);
 					contentArea.addView(scrollView);
 			this.panelContainer.addView(contentArea);
 		
 	}

 	/**
	 * Hides device keyboard
	 *
	 */
 	private void hideKeyboard()
	{
		InputMethodManager inputMethodManager = (InputMethodManager) BaseMethod.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
 		((Activity)this.getContext()).getWindow().getDecorView().setSystemUiVisibility(((Activity)context).getWindow().getDecorView().getSystemUiVisibility());
	}
	
 	/**
	 * Create an image view with the img_id as the source
	 *
	 * @param  int 	  img_id	the resource of the image
	 * @param  int 	  wid		the width of the image view
	 * @param  int 	  hig		the height of the image view
	 * @return ImageView   	 	the image view that will display the image
	 */
 	public ImageView createIconView(int img_id, int wid, int hig)
	{
		ImageView iv = new ImageView(this.context);
		iv.setImageResource(img_id);
		RelativeLayout.LayoutParams ilp =
 		new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(wid), BaseMethod.getScaleSize(hig));
 		iv.setLayoutParams(ilp);
		ilp.topMargin = BaseMethod.getScaleSize(9);
 		// Horizontally centres the icon, with integer division. For example, panelWidth 480 and a
 		// 100 px icon give (480-100-3)/2 = 188.
 		ilp.leftMargin = (this.panelWidth-iv.getLayoutParams().width-3)/2;
 		return iv;
	}

 	/**
 	 * Hide progress dialog
	 */
  	public void hideProgress()
 	{
 		if(progressDialog != null)
 		{
             // Delayed by 100 ms and rechecked on run. hide() keeps the instance so showProgress
             // can reuse it.
             handler.postDelayed(new Runnable() {
                 @Override
                 public void run() {
                     if (progressDialog != null) {
                         progressDialog.hide();
                     }
                 }
             }, 100);
 		}
 	}
  	
  	/**
 	 * This function determines the new panel size based on the orientation
 	 * 
 	 * @param  int  degrees	  the degrees of orientation
	 */
 	public void updateOrientation(int degrees)
 	{	
 			// Calculate what the new panel dimensions will be 
			// based on the current phone orientation
 			String orientation = null;
 			
 			if(this.isPortrait())
			{
                orientation = "portrait";
                // The portrait branch and the landscape branch both repeat initDimensions. The
                // swap makes height the long side in portrait and width the long side in
                // landscape, whatever order getScreenSize reports.
                this.panelHeight = BaseMethod.getScreenSize().y;
                this.panelWidth = BaseMethod.getScreenSize().x;
				if(this.panelHeight < this.panelWidth)
				{
                    this.panelHeight = BaseMethod.getScreenSize().x;
                    this.panelWidth = BaseMethod.getScreenSize().y;
				}
				this.screenHeight = this.panelHeight;
				this.screenWidth = this.panelWidth;
				if(BaseMethod.isTabletDevice(this.context))
				{
					// Tablets get a fixed panel of half the tablet reference size times the scale.
					// For example, at scale 1.5 portrait gives 540 wide by 960 high.
					this.panelHeight = (int) ((tabletLongSide/2)*BaseMethod.getScale());
					this.panelWidth = (int) ((tabletShortSide/2)*BaseMethod.getScale());
				}
			} else if(this.isLandscape()) {
                orientation = "landscape";
                this.panelHeight = BaseMethod.getScreenSize().x;
                this.panelWidth = BaseMethod.getScreenSize().y;
				if(this.panelHeight > this.panelWidth)
				{ 
                    this.panelHeight = BaseMethod.getScreenSize().y;
                    this.panelWidth = BaseMethod.getScreenSize().x;
				}
				this.screenHeight = this.panelHeight;
				this.screenWidth = this.panelWidth;
				if(BaseMethod.isTabletDevice(this.context))
				{
					this.panelHeight = (int) ((tabletShortSide/2)*BaseMethod.getScale());
					this.panelWidth = (int) ((tabletLongSide/2)*BaseMethod.getScale());
				}
			}
			
			// Move any other SlidingPanels off screen
			// The only SlidingPanel that should be visible is the current panel (top of stack) 
			
			if(this.lastOrientation != null && this.lastOrientation.equals(orientation) == false &&  BaseMethod.getStackSize() > 0)
			{
				for(int i = 0; i < BaseMethod.getStackSize(); i++)
				{
					SlidingPanelView panel = (SlidingPanelView)BaseMethod.getStack().get(i);

					if(i != BaseMethod.getStackSize()-1)
					{
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)panel.getLayoutParams();
						// Every panel except the top one is pushed left by the new panel width so
						// it stays off screen after rotation. restorePanel sets the margin back to
						// 0.
						lp.leftMargin = -this.panelWidth;
					}
				}
			}
			
			this.applyLayoutParams();
						
			// Update the last orientation
			
			this.lastOrientation = orientation;
		
 	}
 	
 	/**
 	 * Restore the panel so that it is visible after being removed 
 	 * 
 	 * @param  ViewGroup panel	  the panel on the top of the stack
	 */
 	protected void restorePanel(final ViewGroup panel)
 	{
 		if(panel != null)
 		{
            	final SlidingPanelView sPanel = (SlidingPanelView)panel;
                sPanel.busy = false;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sPanel.getLayoutParams();
                // The margin is reset before the animation and again when it ends, to undo the
                // negative offset from updateOrientation.
                lp.leftMargin = 0;
                sPanel.setLayoutParams(lp);
                
                // Animate the resulting panel
                Animation myAnimation = AnimationUtils.loadAnimation(this.context, BaseMethod.getAnim("in_from_left") );
    	 		BaseMethod.applyAnimation(sPanel, myAnimation, new AnimationEndCallback() {
                    @Override
                    public void onAnimationEnd() {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sPanel.getLayoutParams();
                        lp.leftMargin = 0;
                        sPanel.setLayoutParams(lp);
                    }
                });
               
 		}
 	}
 	
 	/**
 	 * Create and display the progress dialog with the msg as the label
 	 * 
 	 * @param  String  msg	the label of progress bar
 	 * 
	 */
 	 public void showProgress(String msg)
 	    {
 		 if(progressDialog == null)
 		 {
 			// Created once and reused. Later calls only replace the message.
 			progressDialog = new ProgressDialog(this.context,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT); 
 		 }
 		    progressDialog.setMessage(msg);
 		    progressDialog.setCancelable(false);
 		    // The window is shown while not focusable and given the activity's system UI flags,
 		    // then made focusable again. This keeps the bars hidden by the activity from
 		    // reappearing when the dialog appears.
 		    progressDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
 		        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
 		    progressDialog.show();
 		    progressDialog.getWindow().getDecorView().setSystemUiVisibility(((Activity)context).getWindow().getDecorView().getSystemUiVisibility());
 		    progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
 		}
 		
 	/**
	 * Build a toolbar and add it to the panel
	 *
	 * @param  boolean  backBtn		user has back button
	 * @param  ImageView iv		    the image view displayed at the center
	 * @param  boolean  closeBtn	user has close button
	 */
 	public void addToolbar(boolean backBtn, ImageView iv, boolean closeBtn)
	{
		//outline
			RelativeLayout toolbarLine = new RelativeLayout(this.context);
				toolbarLine.setLayoutParams(BaseMethod.initLinearLayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
				toolbarLine.setBackgroundColor(Color.WHITE);
				if(backBtn)
				{
					this.backButton = new ImageView(this.context);
						backButton.setImageResource(BaseMethod.getDrawable("back_btn"));
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(40), BaseMethod.getScaleSize(41));
						this.backButton.setLayoutParams(lp);
						backButton.setPadding(BaseMethod.getScaleSize(3), BaseMethod.getScaleSize(3), BaseMethod.getScaleSize(3), BaseMethod.getScaleSize(3));
						backButton.setClickable(true);
					    backButton.setOnClickListener(new OnClickListener()
					     {
								@Override
								public void onClick(View arg0) {
									goBack();	
								}
					     });
					toolbarLine.addView(backButton);
				}
				if(iv != null)
				{
					this.titleImage = iv;
					toolbarLine.addView(iv);
				}
				if(closeBtn)
				{
					this.closeButton = new ImageView(this.context);
						closeButton.setImageResource(BaseMethod.getDrawable("close_btn"));
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(40), BaseMethod.getScaleSize(41));
						this.closeButton.setLayoutParams(lp);
						// Right-aligns the button with a 3-unit gap. For example, at scale 1 with
						// panelWidth 480: 480-40-3 = 437. applyLayoutParams repeats this after
						// rotation.
						lp.leftMargin = this.panelWidth-closeButton.getLayoutParams().width - BaseMethod.getScaleSize(3);
						closeButton.setPadding(BaseMethod.getScaleSize(3),BaseMethod.getScaleSize(3),BaseMethod.getScaleSize(3),BaseMethod.getScaleSize(3));
						closeButton.setClickable(true);
						closeButton.setOnClickListener(new OnClickListener()
					     {
							@Override
							public void onClick(View arg0) {
								closeGame();	
							}
					     });
					toolbarLine.addView(closeButton);
				}
			// titleBar is null unless buildLayout ran, that is, after the single-argument
			// constructor.
			titleBar.addView(toolbarLine);
	}
 	
 	/**
	 * Check whether the phone is in the landscape mode or not 
	 * 
	 * @return    boolean    is landscape mode or not
	 *
	 */
 	public boolean isLandscape()
	{
		// Rotations 90 and 270 count as landscape. When defaultLandscape is true the result is
		// inverted, so isLandscape and isPortrait always disagree for the same rotation value.
		boolean isRotate = BaseMethod.getRotation() == Surface.ROTATION_90 || BaseMethod.getRotation() == Surface.ROTATION_270;
		if(this.defaultLandscape)
		{
			isRotate = !isRotate;
		}
		return isRotate;
	}
 	
 	
 	/**
	 * Check whether the phone is in the portrait mode or not 
	 * 
	 * @return    boolean    is portrait mode or not
	 *
	 */
 	public boolean isPortrait()
	{
		boolean isRotate = BaseMethod.getRotation() == Surface.ROTATION_0 || BaseMethod.getRotation() == Surface.ROTATION_180;
		if(this.defaultLandscape)
		{
			isRotate = !isRotate;
		}
		return isRotate;
	}

 	/**
	 * Push the current panel to the stack 
	 *
	 */
 	protected void pushToStack()
 	{
 		BaseMethod.push(this);
 	}

 	/**
	 * Create an orientation listener	
	 *
	 */
 	protected void createOrientationListener() 
    {
 		if(this.orientationListener == null)
 		{
    		orientationListener = new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_UI)
    		{
    			@Override
    			public void onOrientationChanged(int angle) 
    			{
    				SlidingPanelView.this.updateOrientation(angle);
    			}
    		};
 		 }
    }

 	/**
	  * This method calculates the dimensions of the panel view based on the size of the device
	  * The controls will be built to fit the proportions of the panel, not of the screen
	 */
	public void initDimensions()
	{
		// Must be read before isLandscape is called below, because it flips that result.
		this.defaultLandscape = BaseMethod.isDefaultLandscape();
		// Sets the context on BaseMethod before the getScreenSize and isTabletDevice calls below.
		BaseMethod.setContext(this.context);
			// Any rotation that is not landscape takes the portrait sizing here, unlike
			// updateOrientation, which leaves the sizes unchanged for such values.
			if(!this.isLandscape())
			{
				this.panelHeight = BaseMethod.getScreenSize().y;
				this.panelWidth = BaseMethod.getScreenSize().x;
				if(this.panelHeight < this.panelWidth)
				{ 
					this.panelHeight = BaseMethod.getScreenSize().x;
					this.panelWidth = BaseMethod.getScreenSize().y;
				}
				
				this.screenHeight = this.panelHeight;
				this.screenWidth = this.panelWidth;
				// Get the size of the panel (tablet only)

				if(BaseMethod.isTabletDevice(this.context))
				{
					this.panelHeight = (int) ((tabletLongSide/2)*BaseMethod.getScale());
					this.panelWidth = (int) ((tabletShortSide/2)*BaseMethod.getScale());
				}
			}
			else
			{
				this.panelHeight = BaseMethod.getScreenSize().x;
				this.panelWidth = BaseMethod.getScreenSize().y;
				if(this.panelHeight > this.panelWidth)
					{ 
					this.panelHeight = BaseMethod.getScreenSize().y;
					this.panelWidth = BaseMethod.getScreenSize().x;
					}
				
				this.screenHeight = this.panelHeight;
				this.screenWidth = this.panelWidth;
				
				if(BaseMethod.isTabletDevice(this.context)){
					this.panelHeight = (int) ((tabletShortSide/2)*BaseMethod.getScale());
					this.panelWidth = (int) ((tabletLongSide/2)*BaseMethod.getScale());
				}
			}
	}
	

	/**
	 * This method uses the currently calculated panel and content 
	 * dimensions to update the layout params
	 */
	protected void applyLayoutParams()
	{
		
		if(this.panelContainer != null)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.panelWidth, this.panelHeight);
			lp.leftMargin = (this.screenWidth - this.panelWidth)/2;
			lp.topMargin = (this.screenHeight - this.panelHeight)/2;
			this.panelContainer.setLayoutParams(lp);
		}

		if(this.titleBar != null)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(this.panelWidth, BaseMethod.getScaleSize(this.titleBarDp-1));
			titleBar.setLayoutParams(lp);
		}
		
		if(this.contentArea != null)
		{
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, this.panelHeight - BaseMethod.getScaleSize(this.titleBarDp));
			lp.topMargin = BaseMethod.getScaleSize(this.titleBarDp);
			contentArea.setLayoutParams(lp);
		}
		
		if(this.scrollView != null)
		{
			// The existing params are changed in place without setLayoutParams, so the new size
			// takes effect on the next layout pass.
			scrollView.getLayoutParams().width = this.panelWidth-BaseMethod.getScaleSize(2);
			scrollView.getLayoutParams().height = this.panelHeight - BaseMethod.getScaleSize(this.titleBarDp + 2);
		}
		
		if(this.titleImage != null)
		{
			RelativeLayout.LayoutParams ilp = (RelativeLayout.LayoutParams)titleImage.getLayoutParams();
			ilp.leftMargin=(this.panelWidth - titleImage.getLayoutParams().width-3)/2;
			titleImage.setLayoutParams(ilp);
		}
		
		if(this.closeButton != null)
		{
			RelativeLayout.LayoutParams clp = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
			clp.leftMargin = this.panelWidth-closeButton.getLayoutParams().width - BaseMethod.getScaleSize(3);
			closeButton.setLayoutParams(clp);
		}
		
	}
	
	public void closeGame() {
		
		this.hideKeyboard();
		
		GameProxy.close();
	}
	
	public void goBack() {
		
		this.hideKeyboard();
		
				//custom animation
				Animation myAnimation = AnimationUtils.loadAnimation(this.context, BaseMethod.getAnim("out_to_right") );
				// The panel is removed from its parent right after the animation is applied. The
				// end callback then parks the detached view at the orientation width.
				BaseMethod.applyAnimation(this, myAnimation, new AnimationEndCallback(){
					public void onAnimationEnd(){
						((RelativeLayout.LayoutParams)getLayoutParams()).leftMargin = BaseMethod.getOrientationWidth();
					}
				});
				ViewGroup parent = BaseMethod.getParentView(this);

				parent.removeView(this);
				// The stack entry is dropped before pop so that pop yields the panel underneath,
				// which is then animated back in.
				BaseMethod.removeTopFromStack();
				
				// Restore the panel below this one
				ViewGroup v = (ViewGroup)BaseMethod.peek();
				// Unregistered after the panel leaves the stack. Each registered receiver is
				// passed to the local broadcast manager.
				this.unregisterReceivers();
				this.restorePanel(v);
	}
	
	public void unregisterReceivers()
	{
		if(receivers != null)
		{
			for(int i = 0; i < receivers.size(); i++)
			{
				BaseMethod.getLocalBroadcastManager().unregisterReceiver(receivers.get(i));
			}
		}
	}
	
	public void popToRoot()
	{
		Animation myAnimation = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("out_to_right") );
		BaseMethod.applyAnimation(
			this,
			myAnimation,
			new AnimationEndCallback() {
				@Override
				public void onAnimationEnd() {
					((RelativeLayout.LayoutParams)getLayoutParams()).leftMargin = BaseMethod
							.getOrientationWidth();
				}
			}
		);
		ViewGroup parent = BaseMethod.getParentView(this);
		parent.removeView(this);
		while(true)
		{
			BaseMethod.removeTopFromStack();

			// Stops when at most one entry, the root, is left. Panels detached in this loop keep
			// their receivers.
			if(BaseMethod.getStackSize() <= 1)
			{
				break;
			}
			
			parent.removeView((ViewGroup)BaseMethod.peek());
		}
		// Animate the panel we are returning to
		ViewGroup rootView = (ViewGroup)BaseMethod.peek();
		this.restorePanel(rootView);
	}

	public void dismissTwoLevels(){
		// Keeps two panels on the stack and returns to the second one.
		dismissToDepth(2);
	}
	
	public void dismissThreeLevels(){
		dismissToDepth(3);
	}

}
