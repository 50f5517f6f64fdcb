/*
 * Hosts a payment plugin in a full-screen WebView and implements PayView, so the PayPresenterImpl
 * built in onCreate drives it through callbacks such as setOrientation, showResult, hideLoading,
 * showError and notifyPayResult. webView, rootLayout and bridge are created only in
 * setOrientation, so every method that touches them relies on that call having run first. Page
 * JavaScript reaches native code through a JsBridge registered as "mybridge", plus a
 * WebViewJavascriptBridge wrapper injected after each page load. Native results go back through
 * bridge.callback keyed by the page's callback id, for the secure keyboards, camera capture and
 * upload. A save timestamp and encrypted session key survive process restore, and optional SMS and
 * location receivers feed the page and LocationHolder.
 */
package com.brinetec.android.plugin.loading;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.bridge.JsUtils;
import com.brinetec.android.plugin.crypto.CryptoUtil;
import com.brinetec.android.plugin.crypto.RSA;
import com.brinetec.android.plugin.js.JsBridge;
import com.brinetec.android.plugin.loading.Loading.PayPresenter;
import com.brinetec.android.plugin.loading.Loading.PayView;
import com.brinetec.android.plugin.pub.AppConstants;
import com.brinetec.android.plugin.pub.ErrorCode;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.pub.location.LocationHolder;
import com.brinetec.android.plugin.pub.location.OrgLocationService;
import com.brinetec.android.plugin.util.BackgroundTask;
import com.brinetec.android.plugin.util.BitmapUtil;
import com.brinetec.android.plugin.util.ExceptionUtils;
import com.brinetec.android.plugin.util.FileUtils;
import com.brinetec.android.plugin.util.ImageUtils;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.PluginUtils;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.util.SystemUtil;
import com.brinetec.android.plugin.view.CreditKeyboardPopup;
import com.brinetec.android.plugin.view.DialogHelper;
import com.brinetec.android.plugin.view.NumberKeyboard;
import com.brinetec.android.plugin.view.PasswordKeyboard;
import com.brinetec.android.plugin.web.local.LocalResources;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 插件加载展示框架
 */
public class BrinetecPluginLoadingActivity extends Activity implements PayView {
   /**
    * Request codes that onActivityResult and onRequestPermissionsResult dispatch on; they must not
    * collide with each other or with JsUtils.VEDIO_REQUEST_CODE, which shares onActivityResult.
    */
   private static final int CAMERA_REQUEST_CODE = 99;
   private static final int PHONE_PERMISSION_REQUEST_CODE = 101;
   private static final int CAMERA_PERMISSION_REQUEST_CODE = 102;
   private static final int LOCATION_PERMISSION_REQUEST_CODE = 103;

   /**
    * Null until setOrientation runs createViews and createBridge; every later setOrientation call
    * replaces them with new instances.
    */
   private WebView webView;
   private LinearLayout rootLayout;
   private JsBridge bridge;
   private PayPresenter presenter;
   /**
    * Keyboard popups are created on first request and then reused through reset(), so the listener
    * attached at creation serves every later request.
    */
   private CreditKeyboardPopup keyboardDialog;
   private NumberKeyboard numberDialog;
   private PasswordKeyboard textDialog;

   public static String getVersionName() {
      return AppConstants.VERSION_NAME;
   }

   /**
    * Static, so the host can switch the plugin's Logger on or off without an activity instance.
    */
   public static void openSdkLog(boolean openLog) {
      Logger.setEnabled(openLog);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // The presenter must exist before initialize, because initialize immediately calls
      // presenter.start.
      super.onCreate(savedInstanceState);
      initPresenter();
      initialize(savedInstanceState);
   }

   private void initPresenter() {
      presenter = new PayPresenterImpl(this, PluginLoaderImpl.getInstance());
   }

   private void initialize(Bundle savedInstanceState) {
      // Must run before any setContentView; createViews calls setContentView later, from
      // setOrientation.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      // Sets up AppContext early, since the Toasts and permission checks further down use
      // AppContext.getContext().
      AppContext.init(this);

      // If the presenter rejects the launch extras, setup stops here: no loading dialog, no
      // permission request and no plugin load.
      if (!presenter.start(getIntent().getExtras())) {
         return;
      }

      // A non-null bundle means the process was recreated after onSaveInstanceState, so the
      // session is resumed and the order re-queried instead of reloading the plugin.
      if (savedInstanceState != null) {
         long startTime = savedInstanceState.getLong("saveStateTime");
         String outTime = PluginConfig.getConfigValue(this, AppConstants.CLIENT_ERR_OUT_TIME_KEY);

         // Timeout in minutes; stays at 30 if the configured value is missing or not a number,
         // since the parse failure is only printed.
         int validTime = 30;
         try {
            validTime = Integer.parseInt(outTime);
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Expires the restored session once it is older than the timeout; with validTime 30 the
         // limit is 1,800,000 ms, so a restore 31 minutes after saving shows PES0023 and finishes.
         if (System.currentTimeMillis() - startTime > validTime * 60 * 1000) {
            ErrorCode retMsg = ErrorCode.PES0023;
            ExceptionUtils.logError(retMsg.getCode(), retMsg.getDetailText(), null);
            Toast.makeText(AppContext.getContext(), retMsg.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
         }
         // Restores the session key saved in onSaveInstanceState; a decrypt failure is only logged
         // and the order query still goes ahead.
         try {
            PluginConfig.setCommDesKey(CryptoUtil.decrypt(savedInstanceState.getString("commDesKey")));
         } catch (Exception e) {
            Logger.error(ExceptionUtils.getStackTraceString(e));
         }
         showLoading("brinetec_tip_searchordering");
         queryOrder();
      } else {
         showLoading("brinetec_tip_initializing");

         // The plugin is only loaded here when all three phone and SMS permissions are held;
         // otherwise onRequestPermissionsResult loads it after the dialog, whatever the user
         // answered.
         if (PluginUtils.hasPermissions(this, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)) {
            applyUserAgent();
         } else {
            PluginUtils.requestPermissions(this, PHONE_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS});
         }
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // The back key goes to the page only once the bridge exists and a page has finished loading;
      // before that, or if goBack throws, the default back handling runs.
      if (keyCode == KeyEvent.KEYCODE_BACK && bridge != null && webPageLoaded) {
         try {
            goBack();
            return true;
         } catch (Exception e) {
            ExceptionUtils.logError(ErrorCode.PES0027.getCode(), ErrorCode.PES0027.getDetailText(), e);
         }
      }
      return super.onKeyDown(keyCode, event);
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Dismisses the loading dialog whenever the activity stops being visible, so it is not left
      // behind.
      hideLoading();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Cancels an unfinished photo compression so its callback does not reach a destroyed
      // activity.
      if(imageTask!=null&&imageTask.getStatus()!=AsyncTask.Status.FINISHED){
         imageTask.cancel(true);
      }

      stopLocationService();
      // Receivers are nulled after unregistering so a second unregister of the same instance
      // cannot happen.
      if(locationReceiver!=null){
         unregisterReceiver(locationReceiver);
         locationReceiver = null;
      }
      if(smsReceiver!=null){
         unregisterReceiver(smsReceiver);
         smsReceiver = null;
      }
      presenter.release();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      try {
         // Time of saving; initialize compares it with the current time to decide whether the
         // restored session has expired.
         outState.putLong("saveStateTime", new Date().getTime());
         // The session key is saved encrypted and decrypted again in initialize; a failure is only
         // logged, leaving the bundle without it.
         outState.putString("commDesKey", CryptoUtil.encrypt(PluginConfig.getCommDesKey()));
      } catch (Exception e) {
         Logger.error(ExceptionUtils.getStackTraceString(e));
      }
   }

   /**
    * Held so onDestroy can cancel a compression still in progress.
    */
   private BackgroundTask<Map<String,String>> imageTask;

   /**
    * Compresses the captured photo on a background thread, then sends the page its file path and a
    * data URI through the stored callbackName.
    */
   private void processPhoto(final File imageFile){
      imageTask = new BackgroundTask<Map<String, String>>();
      imageTask.start(new BackgroundTask.ResultCallback<List<Map<String,String>>>() {
         @Override
         public void onSuccess(List<Map<String, String>> result) {
            // A null or empty result list, or a null first map, falls through to the failure
            // callback with code 1.
            if(!StringUtils.isEmpty(result)){

               Map<String,String> fileMap = result.get(0);
               if(fileMap!=null){
                  String base64 = fileMap.get("base64");
                  String filePath = fileMap.get("filePath");
                  // A data URI prefix lets the page use the string directly as an image src.
                  String data = "data:image/jpg;base64,"+base64;
                  if(webView!=null){
                     bridge.callback(callbackName, 0, JsUtils.getStr(webView,"brinetec_tip_jsbridge_success")
                             ,filePath,data);
                  }

                  // Remembered so a later file upload can send this compressed photo.
                  PluginConfig.setPhotoPath(filePath);    // upFile sends this photo file
                  return;
               }
            }

            bridge.callback(callbackName, 1, JsUtils.getStr(webView,"brinetec_tip_taskphotoerr")
                    ,"","");
         }

         @Override
         public void onError(Exception exception) {
            bridge.callback(callbackName, 1, JsUtils.getStr(webView,"brinetec_tip_taskphotoerr")
                    ,"","");

         }
      }, new Callable<Map<String, String>>() {
         @Override
         public Map<String, String> call() throws Exception {
            // Writes a compressed copy under a new generated name in the image directory; the
            // camera's original file is left as it is.
            File compressed = ImageUtils.compress(new File(FileUtils.getImageDir(getApplicationContext()), FileUtils.createFileName()).getAbsolutePath() + ".jpg", imageFile);

            Bitmap bitmap = BitmapFactory.decodeFile(compressed.getAbsolutePath());

            Map<String, String> result = new HashMap<>();
            result.put("filePath",compressed.getAbsolutePath());
            // The base64 text is made from the decoded compressed bitmap, so the page preview
            // matches the saved file.
            result.put("base64", BitmapUtil.bitmapToBase64(bitmap));

            return result;
         }
      });
   }
   /**
    * Set by takePhoto just before launching the camera; only one capture is tracked, so a new
    * startCamera overwrites both photoFile and callbackName.
    */
   private File photoFile;
   private String callbackName;
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Any result other than RESULT_OK, or a missing photo file, is reported to the page as
      // cancelled with code 1.
      if (requestCode == CAMERA_REQUEST_CODE) {
         // 拍照返回
         if (resultCode == RESULT_OK && photoFile != null) {
            processPhoto(photoFile);
         } else {
            bridge.callback(callbackName, 1, JsUtils.getStr(webView,"brinetec_tip_taskphotocancle")
                    ,"","");
         }
      } else if (requestCode == JsUtils.VEDIO_REQUEST_CODE) {
         ((JsUtils) bridge.getJsFunction()).onVedioResult(resultCode);
      }
   }

   /**
    * 通过广播返回交易结果
    * @param jsonStr 交易结果
    */
   @Override
   public void notifyPayResult(String jsonStr) {
      try {
         // Ends the session before broadcasting; if exitSession throws, the broadcast is skipped
         // as well, since both share one try block.
         presenter.exitSession();
         Intent intent = new Intent();
         intent.putExtra("upPay.Rsp", jsonStr);
         intent.setAction(presenter.getBroadcast());
         // setPackage keeps the result broadcast inside the host app's own package.
         intent.setPackage(getPackageName());
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         sendBroadcast(intent);
      } catch (Exception e) {
         Logger.error("exitSession error");
      }
   }

   /**
    * 在主线程中加载插件
    */
   @Override
   public void reloadPlugin() {
      // loadPlugin reads the WebView's settings, so the work is moved to the UI thread when called
      // from a background thread.
      if (PluginUtils.isMainThread()) {
         applyUserAgent();
      } else {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               applyUserAgent();
            }
         });
      }
   }

   @Override
   public String goBack() {
      JSONObject jsonObject = null;
      // If any keyboard popup is open, back closes every open one and the page is not told;
      // otherwise the page's "pageBack" handler decides what back means.
      if ((keyboardDialog != null && keyboardDialog.isShowing()) || (textDialog != null && textDialog.isShowing()) || (numberDialog != null && numberDialog.isShowing())) {
         if (keyboardDialog != null && keyboardDialog.isShowing()) {
            keyboardDialog.dismiss();
         }

         if (textDialog != null && textDialog.isShowing()) {
            textDialog.dismiss();
         }

         if (numberDialog != null && numberDialog.isShowing()) {
            numberDialog.dismiss();
         }
         jsonObject = JsUtils.getJSONObject(0, JsUtils.getStr(webView,"brinetec_tip_jsbridge_success"));
      } else {
         bridge.callHandler("pageBack", null, null);
         jsonObject = JsUtils.getJSONObject(0, JsUtils.getStr(webView,"brinetec_tip_jsbridge_success"));
      }

      if (jsonObject != null) {
         return jsonObject.toString();
      }
      // Only reached if JsUtils.getJSONObject returns null; both branches above otherwise report
      // code 0.
      return "";
   }

   @Override
   public void uploadFile(JSONObject jsonobj, final String callbackId) {
      presenter.uploadFile(bridge,jsonobj,callbackId);
   }

   @Override
   public void showCreditKeyboard(JSONObject jsonobj, final String callbackId) {
      // "minlen", "maxlen" and "orderId" are all required; a missing key raises JSONException,
      // which shows an error dialog that finishes the activity when confirmed.
      try {
         int minLen = jsonobj.getInt("minlen");
         int maxLen = jsonobj.getInt("maxlen");
         String orderId = jsonobj.getString("orderId");
         // Orientation is only used when the popup is first created; reset() does not take it.
         int orientation = getResources().getConfiguration().orientation;

         if (keyboardDialog == null) {
            keyboardDialog = new CreditKeyboardPopup(this, minLen, maxLen, orderId, orientation, callbackId);
            keyboardDialog
                    .setResultListener(new CreditKeyboardPopup.OnKeyboardConfirmListener() {
                       @Override
                       public void onConfirm(String callbackId, String orderId, String year, String month, String cvn2) {

                          // 两位长度 + 内容 + 订单号
                          String pinData = month + year + cvn2;
                          if (pinData.length() < 10) {
                             // Builds a two-digit length prefix, the entry, then the order id:
                             // month "12", year "25", cvn2 "123" give "1225123", length 7, so
                             // "071225123" followed by the order id.
                             pinData = "0" + pinData.length() + pinData;
                          } else {
                             pinData = pinData.length() + "" + pinData;
                          }

                          pinData = pinData + orderId;

                          // Encrypts the block with the PIN public key from configuration; an
                          // empty result is reported as failure with length 0 and no data.
                          String pwdStr = RSA.encryptForPin(PluginConfig.getKeyValue(getApplicationContext(), AppConstants.PIN_PKEY_KEY), pinData);

                          if (StringUtils.isEmpty(pwdStr)) {
                             //get pinblock fail
                             bridge.callback(callbackId, 1, JsUtils.getStr(webView,"brinetec_tip_jsbridge_faile")
                                     ,0,"");
                          } else {
                             // On success the page gets the CVN2 length and the ciphertext, never
                             // the clear digits.
                             bridge.callback(callbackId, 0, JsUtils.getStr(webView,"brinetec_tip_jsbridge_success")
                                     ,cvn2.length(),pwdStr);

                          }
                       }
                    });

         } else {
            keyboardDialog.reset(minLen, maxLen, orderId, callbackId);
         }
         // Showing a popup on a finishing activity would fail for lack of a valid window, so it is
         // skipped.
         if (!isFinishing()) {
            keyboardDialog.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
         }
      } catch (JSONException e) {
         ExceptionUtils.logError(ErrorCode.PES0024.getCode(), ErrorCode.PES0024.getDetailText(), e);
         showError(ErrorCode.PES0024.getDetailText());
         e.printStackTrace();
      }
   }

   @Override
   public void showPinKeyboard(JSONObject jsonobj, final String callbackId) {
      try {
         int minLen = jsonobj.getInt("minlen");
         int maxLen = jsonobj.getInt("maxlen");
         String orderId = jsonobj.getString("orderId");
         int orientation = getResources().getConfiguration().orientation;

         if (numberDialog == null) {
            numberDialog = new NumberKeyboard(this, minLen, maxLen, orderId, orientation, callbackId);
            numberDialog.setListener(new NumberKeyboard.OnPasswordListener() {
               @Override
               public void onSubmit(String callbackId, String orderId, String passwordValue) {
                  // Same layout as the credit keyboard: password "123456" gives "06123456", then
                  // the order id is appended before RSA encryption.
                  String pinData = passwordValue.length() < 10 ? "0" + passwordValue.length() + passwordValue : passwordValue.length() + "" + passwordValue;
                  pinData = pinData + orderId;
                  String pwdStr = RSA.encryptForPin(PluginConfig.getKeyValue(getApplicationContext(), AppConstants.PIN_PKEY_KEY), pinData);

                  if (StringUtils.isEmpty(pwdStr)) {
                     //get pinblock fail
                     bridge.callback(callbackId, 1, JsUtils.getStr(webView,"brinetec_tip_jsbridge_faile")
                             ,0,"");

                  } else {
                     bridge.callback(callbackId, 0, JsUtils.getStr(webView,"brinetec_tip_jsbridge_success")
                             ,passwordValue.length(),pwdStr);

                  }
               }
            });
         } else {
            numberDialog.reset(minLen, maxLen, orderId, callbackId);
         }
         if (!isFinishing()) {
            numberDialog.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
         }
      } catch (JSONException e) {
         Logger.error(ExceptionUtils.getStackTraceString(e));
         ExceptionUtils.logError(ErrorCode.PES0025.getCode(), ErrorCode.PES0025.getDetailText(), e);
         showError(ErrorCode.PES0025.getDetailText());
      }
   }

   @Override
   public void showNumberKeyboard(JSONObject jsonobj, final String callbackId) {
      try {

         // All six keys must be present; a missing one shows the PES0026 error dialog instead of
         // the keyboard.
         int maxlen = jsonobj.getInt("maxlen");
         int minlen = jsonobj.getInt("minlen");
         String title = jsonobj.getString("title");
         boolean xEnabled = jsonobj.getBoolean("xEnabled");
         boolean formatFlag = jsonobj.getBoolean("formatFlag");
         String defaultVal = jsonobj.getString("defaultVal");
         int orientation = getResources().getConfiguration().orientation;
         if (textDialog == null) {
            textDialog = new PasswordKeyboard(this, minlen, maxlen, orientation, title, defaultVal, xEnabled, formatFlag, callbackId);
            textDialog.setListener(new PasswordKeyboard.OnInputListener() {
               @Override
               public void onInput(String callbackId, String result) {
                  // Unlike the PIN keyboards, the entered text is returned to the page in clear,
                  // with no encryption.
                  bridge.callback(callbackId, 0, JsUtils.getStr(webView,"brinetec_tip_jsbridge_success")
                          ,result);

               }
            });
         } else {
            textDialog.reset(minlen, maxlen, title, xEnabled, formatFlag, defaultVal, callbackId);
         }
         if (!isFinishing()) {
            textDialog.showAtLocation(rootLayout, Gravity.BOTTOM, 0, 0);
         }
      } catch (JSONException e) {
         e.printStackTrace();
         ExceptionUtils.logError(ErrorCode.PES0026.getCode(), ErrorCode.PES0026.getDetailText(), e);
         showError(ErrorCode.PES0026.getDetailText());
      }
   }

   @Override
   public void startCamera(JSONObject jsonobj, String callbackId) {
      // Stores the callback id that processPhoto, onActivityResult and takePhoto report to.
      callbackName = callbackId;
      takePhoto();
   }

   /**
    * 设置Android屏幕横竖屏
    * @param orientation land: 横屏;
    *       其他: 竖屏
    * @return 是否成功
    */
   @Override
   public boolean setOrientation(String orientation) {
      try {
         // Applies the orientation, then builds a fresh view tree and bridge; any exception shows
         // an error dialog and returns false.
         applyOrientation(orientation);
         createViews();
         createBridge();
         return true;
      } catch (Exception e) {
         ExceptionUtils.logError(ErrorCode.PES0028.getCode(), ErrorCode.PES0028.getDetailText(), e);
         showError(ErrorCode.PES0028.getDetailText());
      }
      return false;
   }

   private void applyOrientation(String orientation) {
      // Only the exact string "land" gives landscape; null or any other value gives portrait.
      if ("land".equals(orientation)) {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      } else {
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      }
   }

   private void createViews() {
      rootLayout = new LinearLayout(this);
      rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.MATCH_PARENT));
      rootLayout.setBackgroundColor(getResources().getColor(
              android.R.color.white));

      webView = new WebView(this);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         webView.setFitsSystemWindows(true);
      }
      webView.setLayoutParams(new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.MATCH_PARENT));
      webView.setHorizontalScrollBarEnabled(false);
      webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
      webView.requestFocus(View.FOCUS_DOWN);
      // Gives the WebView focus again on touch so page inputs can receive keys; returning false
      // leaves the event to the WebView.
      webView.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
               case MotionEvent.ACTION_UP:
                  if (!view.hasFocus()) {
                     view.requestFocus();
                  }
                  break;
            }
            return false;
         }
      });
      rootLayout.addView(webView);
      setContentView(rootLayout);
   }

   private void createBridge() {
      bridge = new JsBridge(webView);
      // Registers JsUtils under "mybridge", the same name configureWebView exposes and the
      // injected script calls.
      bridge.register("mybridge", JsUtils.class);
   }

   private void configureWebView() {

      // When a page's database quota is exceeded, the quota is raised to a fixed 5 MB.
      webView.setWebChromeClient(new WebChromeClient() {
         @Override
         public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(5 * 1024 * 1024);
         }

      });

      webView.setWebViewClient(new BridgeWebViewClient());
      webView.getSettings().setJavaScriptEnabled(true);

      // Exposes the bridge under the name the injected script's calls use; must run after
      // createBridge, or a null bridge would be added.
      webView.addJavascriptInterface(bridge, "mybridge");
   }

   private void applyUserAgent() {
      // Does nothing until setOrientation has created the WebView; the user agent is passed so the
      // presenter can load the plugin with it.
      if (webView != null) {
         String userAgent = webView.getSettings().getUserAgentString();
         presenter.loadPlugin(userAgent);

      }
   }

   private void queryOrder() {
      presenter.queryOrder();
   }

   private void notifySmsReceived(final String smsText) {

      // SMS codes arriving before a page has finished loading are dropped, not queued.
      if (!webPageLoaded) {
         return;
      }

      bridge.callHandler("receiveSMS", smsText, null);

   }

   @Override
   public void showError(String errorMsg) {
      // Non-cancelable, so the only way out is the button, which closes the dialog and finishes
      // the activity through PluginConfig.
      DialogHelper.getInstance().showConfirmDialog(this, ERROR_DIALOG_ID,
              false, errorMsg, new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                    DialogHelper.getInstance().dismissById(ERROR_DIALOG_ID);
                    PluginConfig.finishActivity(BrinetecPluginLoadingActivity.this);
                 }
              }
      );
   }

   private void showLoading(String msgCode){
      // The message is looked up by resource name at run time through ResourceUtils.
      String waitMsg = ResourceUtils.getString(this,msgCode);
      DialogHelper.getInstance().showWait(this, LOADING_DIALOG_ID, false, waitMsg);
   }

   @Override
   public void hideLoading() {
      DialogHelper.getInstance().dismissById(LOADING_DIALOG_ID);
   }

   /**
    * Set on the first onPageFinished and never reset in this class; gates back-key handling and
    * SMS delivery.
    */
   private boolean webPageLoaded;

   private class BridgeWebViewClient extends WebViewClient {

      @Override
      public WebResourceResponse shouldInterceptRequest(final WebView view,
                                                        WebResourceRequest request) {

         // On API 19 and below every request is routed to LocalResources instead of the network.
         if (Build.VERSION.SDK_INT <= 19) {
            return LocalResources.load(request.getUrl());
         }
         return super.shouldInterceptRequest(view, request);
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(final WebView view, String url) {

         // data: URLs are excluded, so inline content such as photo data URIs still loads
         // normally.
         if (Build.VERSION.SDK_INT <= 19 && !url.startsWith("data:")) {
            return LocalResources.load(Uri.parse(url));
         }
         return super.shouldInterceptRequest(view, url);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
         super.onPageFinished(view, url);

         // 注入JS桥接脚本
         StringBuilder bridgeCommand = new StringBuilder();
         // The injected script stores each callback in funcs under an increasing index and passes
         // that index, as a string, to mybridge.callHandler for native code to answer.
         bridgeCommand.append("var funcs=[]; \r\n");
         bridgeCommand.append("var index=0;\r\n");
         bridgeCommand.append("var WebViewJavascriptBridge={};\r\n");
         bridgeCommand.append("WebViewJavascriptBridge.callHandler=function(handleName,data,callback){\r\n");
         bridgeCommand.append("\tindex++; \r\n");
         bridgeCommand.append("\tfuncs[index] = callback;\r\n");
         bridgeCommand.append("\tmybridge.callHandler(handleName,JSON.stringify(data),index+'');\r\n");
         bridgeCommand.append("}\r\n");

         // Synchronous call: no data calls syn with the name only, objects are sent as JSON text,
         // and other values are passed unchanged; the native reply is parsed as JSON.
         bridgeCommand.append("WebViewJavascriptBridge.syn=function(handleName,data){\r\n");
         bridgeCommand.append("\tif(data==undefined){\r\n");
         bridgeCommand.append("\t\treturn JSON.parse(mybridge.syn(handleName));\r\n");
         bridgeCommand.append("\t}else if(typeof(data)=='object'){\r\n");
         bridgeCommand.append("\t\treturn JSON.parse(mybridge.syn(handleName,JSON.stringify(data)));\r\n");
         bridgeCommand.append("\t}else{\r\n");
         bridgeCommand.append("\t\treturn JSON.parse(mybridge.syn(handleName,data));\r\n");
         bridgeCommand.append("\t}\r\n");
         bridgeCommand.append("}\r\n");

         // A fixed funcs slot sets the src of the #previewPic element to the data received; it
         // uses jQuery's $.
         bridgeCommand.append("funcs[1000000+\"\"] = function(errCode, errMsg,fileName,data){\r\n");
         bridgeCommand.append("\t$(\"#previewPic\").attr(\"src\",data);\r\n");

         bridgeCommand.append("}\r\n");
         // Runs the page's onPluginStart function, once the bridge objects above exist.
         bridgeCommand.append("if(onPluginStart && typeof(onPluginStart)=='function'){\r\n");
         bridgeCommand.append("\tonPluginStart();\r\n");
         bridgeCommand.append("}\r\n");

         // Uses evaluateJavascript from API 19 on, except one device model on API 19 that uses
         // loadUrl; older releases always use loadUrl.
         if (Build.VERSION.SDK_INT >= 19) {
            if (Build.VERSION.SDK_INT == 19 && android.os.Build.MODEL.equals("HUAWEI C8813")) {
               view.loadUrl("javascript:" + bridgeCommand);
            } else {
               view.evaluateJavascript("javascript:" + bridgeCommand, new ValueCallback<String>() {
                  @Override
                  public void onReceiveValue(String value) {
                  }
               });
            }
         } else {
            view.loadUrl("javascript:" + bridgeCommand);
         }

         // Marked loaded only after the bridge script has been handed to the WebView.
         webPageLoaded = true;
         if (!isFinishing()) {
            hideLoading();
         }
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
         super.onPageStarted(view, url, favicon);
         // Every navigation shows the loading dialog again; onPageFinished hides it.
         if (!isFinishing()) {
            showLoading("brinetec_tip_loadpage");
         }
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
         // Any certificate error cancels the load; no SSL error is ever accepted.
         handler.cancel();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         // javascript: URLs are evaluated on API 19 and up; all other URLs load in this WebView,
         // and returning true keeps navigation inside the activity.
         if (Build.VERSION.SDK_INT > 18
                 && url.startsWith("javascript:")) {

            if (Build.VERSION.SDK_INT == 19 && android.os.Build.MODEL.equals("HUAWEI C8813")) {
               view.loadUrl(url);
            } else {
               view.evaluateJavascript(url, new ValueCallback<String>() {
                  @Override
                  public void onReceiveValue(String value) {

                  }
               });
            }

         } else {
            view.loadUrl(url);
         }
         return true;
      }
   }

   @Override
   public void showResult(String html) {
      // Clients and the JavaScript interface are set before loading, so the first page already
      // gets the injected bridge.
      configureWebView();
      // The SMS receiver is registered once, and only when the config flag equals "1".
      if (smsReceiver == null && "1".equals(PluginConfig.getConfigValue(this, AppConstants.IS_FETCH_SMS_KEY))) {
         smsReceiver = new SmsReceiver();
         registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
      }
      // The base URL lets relative links in the presenter-supplied HTML resolve; the same URL is
      // recorded as the history URL.
      webView.loadDataWithBaseURL(PluginConfig.getBaseUrl(), html, "text/html", "utf-8", PluginConfig.getBaseUrl());
   }

   @Override
   public void startLocation() {
      // Both location permissions are needed; onRequestPermissionsResult calls startLocation again
      // once both are granted.
      if(PluginUtils.hasPermissions(AppContext.getContext(),Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)){
         startLocationService();
      }else{
         PluginUtils.requestPermissions(this,LOCATION_PERMISSION_REQUEST_CODE,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION});
      }
   }

   private LocationReceiver locationReceiver;
   private void startLocationService() {
      // Starts the service only if it is not already running and registers the receiver only once,
      // so repeated calls stay idempotent.
      if(PluginUtils.hasPermissions(AppContext.getContext(),Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION)){
         boolean isLocationServiceRunning = PluginUtils.isServiceRunning(
                 getApplicationContext(),
                 OrgLocationService.class);
         if (!isLocationServiceRunning) {
            startService(new Intent(this, OrgLocationService.class));
         }

         if (locationReceiver == null) {
            locationReceiver = new LocationReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(OrgLocationService.ACTION_LOCATION);
            registerReceiver(locationReceiver, filter);
         }
      }


   }

   public void stopLocationService(){
      boolean isLocationServiceRunning = PluginUtils.isServiceRunning(
              getApplicationContext(),
              OrgLocationService.class);

      if (isLocationServiceRunning) {
         // Only the service is stopped here; the location receiver stays registered until
         // onDestroy.
         stopService(new Intent(getApplicationContext(),
                 OrgLocationService.class));
      }
   }

   private void takePhoto(){

      try {
         // On grant, onRequestPermissionsResult calls takePhoto again; a denial shows a Toast and
         // the page receives no callback.
         if (!PluginUtils.hasPermissions(getApplicationContext(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                 Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PluginUtils.requestPermissions(BrinetecPluginLoadingActivity.this,
                    CAMERA_PERMISSION_REQUEST_CODE, new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE});
            return;
         }

         // With no usable SD card it returns quietly, and the page receives no callback.
         if (!SystemUtil.isCanUseSdCard()) {
            return;
         }
         Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

         // The camera writes straight into this file, which onActivityResult hands to
         // processPhoto.
         photoFile = new File(FileUtils.getImageDir(this), FileUtils.createFileName() + ".jpg");

         if (Build.VERSION.SDK_INT >= 24) {
            //7.0以上要通过FileProvider将File转化为Uri
            Uri fileUri = FileProvider.getUriForFile(this, getPackageName()+".provider", photoFile);
            // Grants the camera app read and write access to the content URI it has to write into.
            openCameraIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
         } else {
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
         }

         startActivityForResult(openCameraIntent, CAMERA_REQUEST_CODE);
      } catch (Exception e) {
         // Any failure while preparing the capture is reported to the page as a photo error with
         // code 1.
         bridge.callback(callbackName, 1, JsUtils.getStr(webView,"brinetec_tip_taskphotoerr")
                 ,"","");
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case PHONE_PERMISSION_REQUEST_CODE://电话权限
            // The plugin is loaded whether or not the phone and SMS permissions were granted.
            applyUserAgent();
            break;
         case CAMERA_PERMISSION_REQUEST_CODE://相机权限
            if (PluginUtils.isAllGranted(grantResults)) {
               takePhoto();
            } else {
               Toast.makeText(getApplicationContext(), ResourceUtils.getString(AppContext.getContext(
                       ), "brinetec_tip_needpermissiontip"), Toast.LENGTH_LONG).show();
            }

            break;
         case LOCATION_PERMISSION_REQUEST_CODE://定位权限
            if (PluginUtils.isAllGranted(grantResults)) {
               startLocation();
            } else {
               Toast.makeText(getApplicationContext(), ResourceUtils.getString(AppContext.getContext(
                       ), "brinetec_tip_locationtip"), Toast.LENGTH_SHORT).show();
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
   }

   private SmsReceiver smsReceiver;

   /**
    * 从SmsNumber的号码发来的短信中按SmsPattern取出验证码，交给页面
    */
   private class SmsReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Numbers are a comma-separated list matched exactly against each sender address; a
         // missing list skips every message.
         String numbers = PluginConfig.getConfigValue(context, AppConstants.SMS_NUMBER_KEY);
         Pattern pattern = Pattern.compile(PluginConfig.getConfigValue(context, AppConstants.SMS_PATTERN_KEY));
         for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            if (numbers != null && Arrays.asList(numbers.split(",")).contains(sms.getOriginatingAddress())) {
               Matcher matcher = pattern.matcher(sms.getMessageBody());
               // Takes the first match; the pattern "code (\d{6})" on "code 123456" yields group
               // 1, "123456", while a pattern with no groups yields the whole match.
               if (matcher.find()) {
                  notifySmsReceived(matcher.group(matcher.groupCount() > 0 ? 1 : 0));
               }
            }
         }
      }
   }

   /**
    * 接收定位服务广播的位置信息
    *
    */
   private class LocationReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (TextUtils.equals(action, OrgLocationService.ACTION_LOCATION)) {
            // Missing extras default to 0; the values are written into the shared LocationHolder
            // singleton for other code to read.
            double latitude = intent.getDoubleExtra(OrgLocationService.KEY_LATITUDE, 0);
            double longitude = intent.getDoubleExtra(OrgLocationService.KEY_LONGITUDE, 0);
            Logger.debug("Android longtude:" + longitude + "-latitude" + latitude);
            LocationHolder holder = LocationHolder.getInstance();
            holder.latitude =latitude;
            holder.longitude =longitude;
         }
      }
   }

}
