/*
 * Builds a sliding panel that lists payment options for one account and product, with the flow
 * picked by the catalog's payment channel. On the default channel the constructor sends a
 * payment-list query, either at once or after billing setup succeeds, and the api_paymentlist
 * notification rebuilds the option column through buildPaymentList, then adds one link button per
 * returned entry. On the PROVIDER_FETNET channel the product-list callback stores the products and
 * builds a single button that passes the first product to HfPlatform. Notification listeners
 * registered in the constructor drive the progress indicator, verification results and failure
 * dialogs. queryPurchasesLater schedules a purchase query that sets InAppBilling.initialized or,
 * on failure, paymentStarted.
 */
package com.fenranix.lib.provision.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hiiir.friday.platform.HfPayInfo;
import com.hiiir.friday.platform.HfPlatform;
import com.fenranix.lib.ApiCallBack;
import com.fenranix.lib.BaseMethod;
import com.fenranix.lib.billing.InAppBilling;
import com.fenranix.lib.provision.GameProxy;
import com.fenranix.lib.provision.OnCreateExtra;
import com.fenranix.lib.provision.ProductCatalog;
import com.fenranix.lib.provision.ProvisionApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses busy, screenWidth, panelWidth, scrollView and the progress and toolbar helpers inherited
 * from SlidingPanelView.
 */
public class PaymentView extends SlidingPanelView
{
  private String account;
  private String toAccount;
  private String serverId;
  private String productId;
  /**
   * Set only when the Google Play button is tapped, just before the purchase request that carries
   * it.
   */
  private String payload;
  /**
   * "W" on wifi and "G" otherwise; sent with both kinds of payment-list query.
   */
  private String networkType;
  private LinearLayout optionsContainer;
  /**
   * Becomes true once a payment-list query is sent, or when queryPurchasesLater fails.
   * buildPaymentList shows the Google Play button only while this and showGooglePlay are both
   * true.
   */
  private boolean paymentStarted = false;
  private boolean showGooglePlay = true;
  /**
   * Set when the paymentlist reply cannot be parsed. It picks which of the two Google Billing
   * error texts the Google Play button shows.
   */
  private boolean paymentListFailed = false;
  /**
   * Unscaled button width. It goes through getScaleSize wherever it is used and also sets the
   * centering padding.
   */
  private int buttonWidth = 274;
  private JSONArray products;
  /**
   * Created on the constructing thread, so queryPurchasesLater's delayed runnable runs on that
   * thread's looper.
   */
  private Handler handler = new Handler();

  private Context viewContext;

  public PaymentView(Context context, final String account, final String toAccount, final String serverId, final String productId, boolean showGooglePlay)
  {
    super(context);
    // Clearing busy lets the first tap on a link option go through.
    this.busy = false;
    this.showGooglePlay = showGooglePlay;
    this.viewContext = context;
    this.account = account;
    this.toAccount = toAccount;
    this.serverId = serverId;
    this.productId = productId;
    // The progress stays up until a loadEnd, payment-list, consume-failure or after-query
    // notification, or the FETnet product info, hides it.
    showProgress("載入中");

    addToolbar(false, createIconView(BaseMethod.getDrawable("save_title"), 163, 27), true);

    Animation slideIn = AnimationUtils.loadAnimation(context, BaseMethod.getAnim("in_from_right"));
    BaseMethod.applyAnimation(this, slideIn, null);

    if (BaseMethod.checkIfWifi())
      this.networkType = "W";
    else {
      this.networkType = "G";
    }

    // Only the default and PROVIDER_FETNET channels get a product query here;
    // queryPaymentFuncStatus and the listeners below are set up on every channel.
    if (ProductCatalog.getPaymentChannel().equals(OnCreateExtra.PaymentProvider.PROVIDER_DEFAULT))
    {
      // paymentStarted is still false at this point, so only a finished billing setup or a hidden
      // Google Play option sends the plain query.
      if (this.paymentStarted || (InAppBilling.setupDone) || (!this.showGooglePlay))
      {
        this.paymentStarted = true;
        ProvisionApi.queryPaymentList(this.account, this.toAccount, this.networkType, this.serverId, this.productId, this.showGooglePlay);
      }
      else
      {
        // If billing is not initialized yet, the attached query is sent at once. Otherwise it
        // waits for the setup-success notification.
        if (!InAppBilling.initialized)
        {
          this.paymentStarted = true;
          ProvisionApi.queryPaymentListAttached(this.account, this.toAccount, this.networkType, this.serverId, this.productId);
        }
        else {
          // wait for billing setup before querying the payment list
          BaseMethod.listenNotification("inAppBilling_startSetupSuccess", new ApiCallBack() {
            public void run() {
              PaymentView.this.paymentStarted = true;
              ProvisionApi.queryPaymentListAttached(PaymentView.this.account, PaymentView.this.toAccount, PaymentView.this.networkType, PaymentView.this.serverId, PaymentView.this.productId);
            }
          });
        }
      }
    }
    else if (ProductCatalog.getPaymentChannel().equals(OnCreateExtra.PaymentProvider.PROVIDER_FETNET)) {
      // A reply counts as success only when status is "0". A missing status comes back from
      // optString as "" and takes the error path, leaving the progress shown.
      ProvisionApi.queryProductList(account, productId, new ApiCallBack()
      {
        public void run() {
          String json = getInfo().get("info");
          try {
            JSONObject jsonObj = new JSONObject(json);
            String status = jsonObj.optString("status");
            if ((status == null) || (!status.equals("0")))
            {
              BaseMethod.newAlertDialog("錯誤", "無法取得商品資訊");
              return;
            }
            // Only element 0 of this array is read, when the PROVIDER_FETNET button is tapped.
            PaymentView.this.products = jsonObj.optJSONArray("data");
            PaymentView.this.buildPaymentList();
            PaymentView.this.hideProgress();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      });
    }

    // Status "0" marks the service available and any other status marks it unavailable. A parse
    // exception leaves the previous flag unchanged, but queryPurchasesLater still runs.
    ProvisionApi.queryPaymentFuncStatus(new ApiCallBack()
    {
      public void run()
      {
        String info = getInfo().get("info");
        try {
          JSONObject jsonObj = new JSONObject(info);
          String status = jsonObj.optString("status");
          if ((status != null) && (status.equals("0")))
            ProductCatalog.setServiceAvailable(true);
          else
            ProductCatalog.setServiceAvailable(false);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // InAppBilling.initialized only becomes true inside queryPurchasesLater, after
        // queryPurchases returns without throwing. So this check also keeps queryPurchasesLater
        // from being scheduled again once a query has succeeded.
        if (!InAppBilling.initialized)
          PaymentView.this.queryPurchasesLater();
      }
    });
    // buildPaymentList runs first because addPaymentOption appends to the optionsContainer it
    // creates. Each notification adds a fresh container to the scroll view. For example, two
    // entries give the Google Play button (if shown) plus two link buttons. If parsing fails
    // partway, the buttons already added stay.
    BaseMethod.listenNotification("api_paymentlist", new ApiCallBack()
    {
      public void run() {
        PaymentView.this.buildPaymentList();
        String info = getInfo().get("info");
        try {
          JSONArray paymentList = new JSONObject(info).getJSONArray("paymentlist");
          for (int i = 0; i < paymentList.length(); i++) {
            JSONObject item = paymentList.getJSONObject(i);
            String name = item.optString("name");
            String link = item.optString("link");
            PaymentView.this.addPaymentOption(name, link);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          PaymentView.this.paymentListFailed = true;
        }
        PaymentView.this.hideProgress();
      }
    });
    // paymentLoadEnd is called before parsing so loading ends even when the reply is unreadable.
    // In that case the handler returns without firing either purchase notification.
    BaseMethod.listenNotification("api_sdkpayment_verify", new ApiCallBack()
    {
      public void run() {
        BaseMethod.paymentLoadEnd();
        String info = getInfo().get("info");
        try {
          JSONObject jsonObj = new JSONObject(info);
          String status = jsonObj.optString("status");
          String message = jsonObj.optString("message");
          ProvisionApi.reportVerifyResult(productId, "status:" + status + "; message:" + message);
          // An error flag of "true" shows a generic alert and fires no notification. A status
          // other than "0", including a missing one, shows the server message and fires
          // afterFailedPurchase. For example, {"status":"0"} reaches afterPurchase.
          if ((jsonObj.optString("error") != null) && (jsonObj.optString("error").equals("true")))
          {
            BaseMethod.newAlertDialog("錯誤", "無法正常運作，請稍後再試");

            return;
          }
          if ((jsonObj.optString("status") != null) && (!jsonObj.optString("status").equals("0")))
          {
            BaseMethod.newAlertDialog("錯誤", message);

            BaseMethod.fireNotification("afterFailedPurchase", null);
            return;
          }

          BaseMethod.fireNotification("afterPurchase", null);
        } catch (JSONException e) {
          return;
        }
      }
    });
    // The dialog cannot be cancelled, so afterFailedPurchase fires only through its positive
    // button.
    BaseMethod.listenNotification("consume_failed_3times", new ApiCallBack()
    {
      public void run() {
        PaymentView.this.hideProgress();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setTitle("錯誤").setMessage("付款成功，驗證失敗，交易將於下次登入或儲值時自動重試")
          .setCancelable(false).setPositiveButton("確定", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            BaseMethod.fireNotification("afterFailedPurchase", null);
          }
        });
        AlertDialog ad = builder.create();

        // The dialog is shown without focus, takes the activity's system UI visibility, and only
        // then becomes focusable again. The cast requires the context to be an Activity.
        ad.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        ad.show();

        int uiOptions = ((Activity)context).getWindow().getDecorView().getSystemUiVisibility();
        ad.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      }
    });
    BaseMethod.listenNotification("inAppBilling_purchaseFailed", new ApiCallBack()
    {
      public void run() {
        BaseMethod.newAlertDialog("錯誤", "購買失敗，請稍後再試");
      }
    });
    BaseMethod.listenNotification("paymentView_loading", new ApiCallBack()
    {
      public void run() {
        PaymentView.this.showProgress("載入中");
      }
    });
    BaseMethod.listenNotification("paymentView_loadEnd", new ApiCallBack()
    {
      public void run() {
        PaymentView.this.hideProgress();
      }
    });
    BaseMethod.listenNotification("afterQueryPurchase", new ApiCallBack()
    {
      public void run() {
        PaymentView.this.hideProgress();
      }
    });
  }

  /**
   * Each option is a scaled 274-wide, 35-high image with its name centred on top. It must be
   * called after buildPaymentList has created optionsContainer.
   */
  private void addPaymentOption(String name, final String link)
  {
    LinearLayout buttonBar = new LinearLayout(this.viewContext);
    buttonBar.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(this.buttonWidth), -2, 0, 0, 0, 0));

    buttonBar.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

    RelativeLayout pay = new RelativeLayout(this.viewContext);
    pay.setLayoutParams(BaseMethod.initLayoutParams(-1, -2, 0, 0, 0, 0));
    buttonBar.addView(pay);

    ImageView icon = new ImageView(this.viewContext);
    icon.setImageResource(BaseMethod.getDrawable("ican_whitebg_btn"));
    icon.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
    pay.addView(icon);

    TextView tv = new TextView(this.viewContext);
    tv.setText(name);
    tv.setTextColor(-12303292);
    tv.setGravity(Gravity.CENTER);
    tv.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(this.buttonWidth), BaseMethod.getScaleSize(35)));
    tv.setTextSize(16.0F);
    pay.addView(tv);

    buttonBar.setClickable(true);
    buttonBar.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View view) {
        // busy stops repeated taps from stacking several link views. Adding the view requires
        // this panel to have a parent ViewGroup.
        if (PaymentView.this.busy) return;
        PaymentView.this.busy = true;
        // The panel slides left by its screen width over 300 ms and fires afterLeavePaymentView,
        // while a WebPageView for the link is added beside it.
        BaseMethod.applyAnimation(PaymentView.this, -PaymentView.this.screenWidth, 0, 300, "afterLeavePaymentView");
        WebPageView dash = new WebPageView(PaymentView.this.viewContext, link, false);
        dash.setIs3rd(true);
        ((ViewGroup)PaymentView.this.getParent()).addView(dash);
      }
    });
    this.optionsContainer.addView(buttonBar);
  }

  /**
   * Left padding centres the fixed-width column. For example, a panelWidth of 600 and a scaled
   * width of 274 give (600 - 274) / 2 = 163, with integer division dropping any half pixel.
   */
  private void centerButtons() {
    this.scrollView.setPadding((this.panelWidth - BaseMethod.getScaleSize(this.buttonWidth)) / 2, 0, 0, 0);
  }

  private void buildPaymentList()
  {
    // A new container is made on every call and added to the scroll view at the end.
    this.optionsContainer = new LinearLayout(this.viewContext);
    this.optionsContainer.setOrientation(LinearLayout.VERTICAL);
    this.optionsContainer.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(this.buttonWidth), -1, 0, 0, 0, 0));

    this.optionsContainer.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

    centerButtons();

    // On the PROVIDER_FETNET channel the button is always added. On other channels the Google Play
    // button needs both flags, or the container stays empty until link options are appended.
    if (ProductCatalog.getPaymentChannel().equals(OnCreateExtra.PaymentProvider.PROVIDER_FETNET)) {
      LinearLayout buttonBar = new LinearLayout(this.viewContext);
      buttonBar.setLayoutParams(BaseMethod.initLinearLayoutParams(BaseMethod.getScaleSize(this.buttonWidth), -2, 0, 0, 0, 0));

      buttonBar.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

      RelativeLayout pay = new RelativeLayout(this.viewContext);
      pay.setLayoutParams(BaseMethod.initLayoutParams(-1, -2, 0, 0, 0, 0));
      buttonBar.addView(pay);

      ImageView icon = new ImageView(this.viewContext);
      icon.setImageResource(BaseMethod.getDrawable("ican_whitebg_btn"));
      icon.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(274), BaseMethod.getScaleSize(35)));
      pay.addView(icon);

      TextView tv = new TextView(this.viewContext);
      tv.setText("遠傳電信");
      tv.setTextColor(-12303292);
      tv.setGravity(Gravity.CENTER);
      tv.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(this.buttonWidth), BaseMethod.getScaleSize(35)));
      tv.setTextSize(16.0F);
      pay.addView(tv);

      buttonBar.setClickable(true);
      buttonBar.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view) {
          // Name and price come from the first product's desc and imoney fields, while the product
          // id is the one passed to the constructor.
          JSONObject product = PaymentView.this.products.optJSONObject(0);
          Log.e("provision", "productInfo:" + product.toString());

          HfPlatform client = HfPlatform.getInstance();
          HfPayInfo payInfo = new HfPayInfo();
          payInfo.setProductName(product.optString("desc"));
          payInfo.setProductPrice(product.optDouble("imoney"));
          payInfo.setProductId(PaymentView.this.productId);
          // The customer id joins account and serverId with "|".
          payInfo.setCustId(PaymentView.this.account + "|" + PaymentView.this.serverId);
          client.buy(payInfo, (Activity)PaymentView.this.viewContext);
        }
      });
      this.optionsContainer.addView(buttonBar);
    } else if (this.paymentStarted && (this.showGooglePlay)) {
      LinearLayout buttonBarGooglePlay = new LinearLayout(this.viewContext);
      buttonBarGooglePlay.setLayoutParams(BaseMethod.initLinearLayoutParams(-1, -2, 0, 0, 0, 0));

      buttonBarGooglePlay.setPadding(BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5), BaseMethod.getScaleSize(0), BaseMethod.getScaleSize(5));

      RelativeLayout pay = new RelativeLayout(this.viewContext);
      pay.setLayoutParams(new RelativeLayout.LayoutParams(-1, -2));

      ImageView googleplayBtn = new ImageView(this.viewContext);
      googleplayBtn.setImageResource(BaseMethod.getDrawable("googleplay_btn"));
      googleplayBtn.setLayoutParams(new RelativeLayout.LayoutParams(BaseMethod.getScaleSize(this.buttonWidth), BaseMethod.getScaleSize(35)));

      googleplayBtn.setClickable(true);
      googleplayBtn.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View view) {
          try {
            // Billing not yet initialized: the tap only shows an alert, whose text depends on
            // whether the payment list failed to parse.
            if (!InAppBilling.initialized)
            {
              BaseMethod.newAlertDialog("錯誤", PaymentView.this.paymentListFailed ? "Google Billing 初始異常，請檢查軟硬體環境是否支援。" : "Google Billing 初始異常，請檢查軟硬體環境是否支援或選擇其他付費方式。");
              return;
            }

            // developer payload: account|toAccount|serverId|productId|extra, encoded
            PaymentView.this.payload = Base64.encodeToString((PaymentView.this.account + "|" + PaymentView.this.toAccount + "|" + ((PaymentView.this.serverId == null) ? "0" : PaymentView.this.serverId) + "|" + PaymentView.this.productId + "|" + GameProxy.extra).getBytes(), Base64.NO_WRAP);

            // While the billing helper reports busy, no new purchase starts. Otherwise the
            // progress is shown and markPurchaseStart runs before purchaseProduct.
            if (!BaseMethod.getInAppBilling().getBillingHelper().isBusy())
            {
              PaymentView.this.showProgress("請稍候");
              ProvisionApi.markPurchaseStart();
              BaseMethod.getInAppBilling().purchaseProduct(PaymentView.this.productId, PaymentView.this.payload, PaymentView.this.account, PaymentView.this.toAccount, PaymentView.this.serverId); } else {
              BaseMethod.newAlertDialog("訊息", "前次消費處理中，請稍後再試");
            }
          } catch (RemoteException e) {
            e.printStackTrace();
          }
        }
      });
      pay.addView(googleplayBtn);

      buttonBarGooglePlay.addView(pay);
      this.optionsContainer.addView(buttonBarGooglePlay);
    }
    this.scrollView.addView(this.optionsContainer);
  }

  /**
   * The column is re-centred after each base layout pass, because panelWidth can change there.
   */
  @Override
  protected void applyLayoutParams()
  {
    super.applyLayoutParams();
    centerButtons();
  }

  @Override
  public void closeGame() {
    super.closeGame();
  }

  /**
   * The query runs 300 ms later on the handler's thread. Success sets InAppBilling.initialized,
   * which later queryPaymentFuncStatus callbacks check before scheduling this again. Any exception
   * sets paymentStarted instead, so a later buildPaymentList shows the Google Play button, whose
   * tap then reports the billing error.
   */
  public void queryPurchasesLater() {
    // query existing purchases shortly after setup; on failure fall back to the payment list
    this.handler.postDelayed(new Runnable() {
      public void run() {
        try {
          BaseMethod.getInAppBilling().getBillingHelper().queryPurchases(BaseMethod.getInAppBilling().queryListener);

          InAppBilling.initialized = true;
        }
        catch (Exception e)
        {
          PaymentView.this.paymentStarted = true;
        }
      }
    }
    , 300L);
  }
}
