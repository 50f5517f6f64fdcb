/*
 * Runs one card payment on a host Activity and acts as the view that a presenter drives. doPay
 * builds an instance, which creates the presenter and hands it itself, this service and the
 * caller's params and callback. The PIN, card-expiry/CVV and SMS popups collect input. PIN and
 * card data are given a length prefix, followed by the order id, and RSA-encrypted before
 * presenter.submitPin gets them. Cancels and failed encryption go to presenter.onPaymentError
 * instead. The popup fields and queryThread are state shared by the show methods, their listeners,
 * setButtonsEnabled and dismissAllDialogs, and OrderQueryThread animates the order-query dialog
 * from a background thread.
 */
package com.brinetec.android.plugin.payin;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brinetec.android.plugin.AppContext;
import com.brinetec.android.plugin.BrinetecPluginPayCallBack;
import com.brinetec.android.plugin.crypto.RSA;
import com.brinetec.android.plugin.util.Logger;
import com.brinetec.android.plugin.util.ResourceUtils;
import com.brinetec.android.plugin.util.StringUtils;
import com.brinetec.android.plugin.payin.PayinContract.PayinService;
import com.brinetec.android.plugin.payin.PayinContract.PayinView;
import com.brinetec.android.plugin.pub.PluginConfig;
import com.brinetec.android.plugin.pub.PluginError;
import com.brinetec.android.plugin.view.CaptchaPopup;
import com.brinetec.android.plugin.view.CreditKeyboardPopup;
import com.brinetec.android.plugin.view.DialogManager;
import com.brinetec.android.plugin.view.PasswordKeyboardPopup;

import java.util.Map;

/**
 * BrinetecPluginPayIn 代表一笔支付业务，其内部使用 MVP 模式管理 View/Presenter
 * <p>
 * 职责：1) 持有 PayinView 实现并初始化 Presenter（PayinPresenterImpl）
 */
public class BrinetecPluginPayIn implements PayinContract.PayinView {

    /**
     * 当前的activity
     */
    private Activity activity;

    /**
     * 根布局
     */
    private View contentView;

    /**
     * MVP Presenter
     */
    private PayinContract.PayinPresenter presenter;

    // ==================== Dialog 引用 ====================

    /**
     * 密码框
     */
    private PasswordKeyboardPopup pinDialog;
    /**
     * 短信验证框
     */
    private CaptchaPopup captchaDialog;
    /**
     * 银行卡信息输入框(动态密码键盘)
     */
    private CreditKeyboardPopup keypadDialog;

    /**
     * 订单查询线程
     */
    private OrderQueryThread queryThread;


    //==================== 静态入口方法 ====================

    /**
     * 创建支付流程
     */
    private BrinetecPluginPayIn(Activity activity, Map<String, Object> params, final BrinetecPluginPayCallBack callBack) {
        // AppContext is initialised before anything else so that later ResourceUtils lookups
        // through AppContext.getContext(), including those made from the query thread, have a
        // context.
        this.activity = activity;
        // 初始化上下文
        AppContext.init(activity);
        // 初始化根布局
        this.contentView = ((ViewGroup) this.activity.findViewById(android.R.id.content)).getChildAt(0);
        // 创建 Presenter
        this.presenter = new PayinPresenterImpl(this, PayInService.getInstance(), params, callBack);
    }

    /**
     * 发起支付请求
     *
     * @param activity 支付时的activity  必填
     * @param params   支付数据 必填
     * @param callBack 支付结果回调 必填
     */
    public static void doPay(Activity activity, Map<String, Object> params, final BrinetecPluginPayCallBack callBack) {
        // The instance is not returned to the caller; once built, it is reached through the
        // presenter it passed itself to and the listeners it registers.
        new BrinetecPluginPayIn(activity, params, callBack);
    }

    /**
     * 返回插件版本号
     *
     * @return String 插件版本号
     */
    public static String getVersionName() {
        // A fixed literal, so the value reported is whatever is written here.
        return "2.2.0";
    }

    /**
     * 控制是否打开sdk日志
     *
     * @param isOpen boolean 是否需要打开sdk日志，true：开启，false：关闭
     */
    public static void openSdkLog(boolean isOpen) {
        // Logger's switch is set directly, so the setting applies to every payment that follows,
        // not only to one instance.
        Logger.setEnabled(isOpen);
    }

    // ==================== PayinView 接口实现 ====================
    @Override
    public void showCancelTip(String retTip) {//主界面展示取消交易确认层
        // 显示取消确认对话框
        DialogManager.getInstance().showCommonDialog(activity, PayinView.DIALOG_MAIN_ID, false, new String[]{null, retTip, ResourceUtils.getString(activity, "brinetec_tip_cancel")}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 用户点了确定
                DialogManager.getInstance().dismissById(PayinView.DIALOG_MAIN_ID);
            }
        });
    }

    /**
     * Titleless two-button dialog: the first listener retries and the second cancels. chan decides
     * whether cancelling also reports a payment error.
     */
    @Override
    public void showRetryTip(final int chan, String retTip) {
        //插件界面展示重试提示
        DialogManager.getInstance().showCommonDialog(activity, PayinView.DIALOG_RETRY_ID, false, new String[]{null, retTip, ResourceUtils.getString(activity, "brinetec_tip_retry"), ResourceUtils.getString(activity, "brinetec_tip_cancel")}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying just closes the tip and makes popup input visible again, leaving the
                // open popup in place for another attempt.
                DialogManager.getInstance().dismissById(PayinView.DIALOG_RETRY_ID);
                setButtonsEnabled(true);//主界面按钮可用
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.getInstance().dismissById(PayinView.DIALOG_RETRY_ID);
                // Cancelling closes every open input popup; with chan 1 the presenter then gets
                // the same W101 code the popup cancel paths send, here with no message.
                dismissAllDialogs();
                if (chan == 1) {// 取消支付后通知
                    presenter.onPaymentError(null, PluginError.W101.getCode(), null, null);
                }
            }
        });
    }

    /**
     * msg is a resource name, not display text; it is resolved to a string and shown in a
     * non-cancelable wait dialog under DIALOG_TIP_ID, which dismissDialog(DIALOG_TIP_ID) closes.
     */
    @Override
    public void showMessage(String msg) {
        // 使用提示框显示加载提示
        msg = ResourceUtils.getString(activity, msg);
        DialogManager.getInstance().showWaitDialog(activity, PayinView.DIALOG_TIP_ID, false, msg);
    }

    @Override
    public void dismissDialog(int dialogId) {
        // 隐藏加载提示框
        DialogManager.getInstance().dismissById(dialogId);
    }

    /**
     * 显示订单查询中的对话框
     */
    @Override
    public void showOrderQueryDialog(final Map<String, String> params) {
        // The third string is the OK button label, formatted with the 10-second wait. It starts at
        // 10 and is rewritten each second by OrderQueryThread, which counts from the same total.
        DialogManager.getInstance().showCommonDialog(activity, PayinView.DIALOG_MAIN_ID, false, new String[]{ResourceUtils.getString(activity, "brinetec_tip_orderquery"), ResourceUtils.getString(activity, "brinetec_tip_querying"), String.format(ResourceUtils.getString(activity, "brinetec_tip_wating"), 10), ResourceUtils.getString(activity, "brinetec_tip_cancel")}, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry asks the presenter to query again, then swaps this dialog for the "order
                // querying" wait message.
                presenter.retryQuery();
                dismissDialog(PayinView.DIALOG_MAIN_ID);
                showMessage("brinetec_tip_orderquerying");
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read by the running thread on its next check, within about one
                // second, and it returns without posting the final "continue?" text.
                queryThread.cancelled = true;
                dismissDialog(PayinView.DIALOG_MAIN_ID);
                // 通知外部失败
                presenter.onPaymentError(params.get("NotifyString"), null, null, null);
            }
        });
        // The thread is started after the dialog is shown, so its first update already has a
        // dialog to write into; each call replaces queryThread, and the cancel button uses
        // whatever thread the field holds when clicked.
        queryThread = new OrderQueryThread();
        queryThread.start();
    }

    /**
     * Popups are anchored at the bottom of the activity's root layout. A finishing activity is
     * skipped, because showing a window on it would fail.
     */
    private void showWindow(final PopupWindow popupWindow) {
        if (activity != null && !activity.isFinishing()) {
            popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
        }
    }

    @Override
    public void showCaptchaDialog(final Map<String, String> params) {
        captchaDialog = new CaptchaPopup(activity, params);
        captchaDialog.setPayListener(new CaptchaPopup.PayListener() {
            @Override
            public void onPay(boolean cancel, boolean next, String captcha) {
                // cancel is tested first, so a cancelled popup reports W101 and never reaches the
                // submit or switch paths.
                if (cancel) {
                    presenter.onPaymentError(null, PluginError.W101.getCode(), PluginError.W101.getMessage(), null);
                    return;
                }
                // The entered code goes in the smsCode slot, with no pin block.
                if (next) {
                    //提交订单
                    presenter.submitPin(params.get("OrderId"), null, captcha);
                } else {
                    // Declining the no-password path closes this popup and opens the PIN or card
                    // popup by AccType; "01" opens the PIN pad, "02" the card keypad, and any
                    // other value opens nothing.
                    if (captchaDialog.isShowing()) {
                        captchaDialog.dismiss();
                    }
                    String accType = params.get("AccType");
                    //密码键盘
                    if ("01".equals(accType)) {
                        showPinDialog(params);
                    } else if ("02".equals(accType)) {
                        showKeypadDialog(params);
                    }
                }
            }
        });
        captchaDialog.setResetListener(new CaptchaPopup.ResetListener() {
            @Override
            public void onReset(View v, final CaptchaPopup.PayListener payListener, final String captcha) {
                // Input is hidden while the confirm dialog is up and restored only by its second
                // button.
                captchaDialog.setInputVisible(false);
                //显示是否取消
                DialogManager.getInstance().showCommonDialog(activity, DIALOG_CANCEL_NOPWD_ID, false, new String[]{null, ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_canclenopwd"), ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_canclenopwd_yes"), ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_canclenopwd_no")}, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming replays onPay with cancel and next both false, which reaches
                        // the AccType switch and moves the user to the PIN or card popup.
                        dismissDialog(DIALOG_CANCEL_NOPWD_ID);
                        if (payListener != null) {
                            payListener.onPay(false, false, captcha);
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissDialog(DIALOG_CANCEL_NOPWD_ID);
                        captchaDialog.setInputVisible(true);
                    }
                });
            }
        });

        // Pressing resend disables that button until a failure re-enables it. On success the
        // popup's countdown starts from the server's countDownTime value.
        captchaDialog.setResendListener(new CaptchaPopup.ResendListener() {
            @Override
            public void onResend(View v) {
                presenter.requestSmsCode(new PayinService.ServiceCallback() {
                    @Override
                    public void onSuccess(Map<String, String> countdownParams) {
                        // The null check guards the case where the field is empty when the answer
                        // arrives.
                        if (captchaDialog != null) {
                            captchaDialog.startCountDown(countdownParams.get("countDownTime"));
                        }
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg, Exception e) {
                        // The error shows as a one-button tip, and the popup stays open with
                        // its resend button back, so the user may ask again.
                        showCancelTip(errMsg);
                        v.setEnabled(true);
                    }
                });
                v.setEnabled(false);
            }
        });
        showWindow(captchaDialog);
    }

    /**
     * 展示密码框
     *
     * @param params
     */
    @Override
    public void showPinDialog(final Map<String, String> params) {
        pinDialog = new PasswordKeyboardPopup(activity, params);
        pinDialog.setResultListener(new PasswordKeyboardPopup.OnKeyboardResultListener() {
            @Override
            public void onResult(boolean cancel, String pinBlock, String smsCode) {
                if (cancel) {
                    presenter.onPaymentError(null, PluginError.W101.getCode(), PluginError.W101.getMessage(), null);
                    return;
                }

                String orderId = params.get("OrderId");
                // The length is always at least two digits: a six-character pinBlock gives "06",
                // so pinInfo becomes "06" + pinBlock + orderId. A length of 100 or more gives
                // three digits.
                String pinInfo = pinBlock.length() < 10 ? "0" + pinBlock.length() : pinBlock.length() + "";
                pinInfo += pinBlock + orderId;
                // The public key is read from PluginConfig under "PinPKey"; an empty result means
                // encryption failed and is reported as PEK0029 instead of submitting.
                String pinBlockResult = RSA.encryptForPin(PluginConfig.getKeyValue("PinPKey"), pinInfo);
                if (StringUtils.isEmpty(pinBlockResult)) {
                    presenter.onPaymentError(null, PluginError.PEK0029.getCode(), PluginError.PEK0029.getMessage(), null);
                    return;
                }
                //提交订单
                presenter.submitPin(orderId, pinBlockResult, smsCode);
            }
        });
        // Tapping the SMS view asks for a code; the view stays disabled from the tap until a
        // failure re-enables it, and success starts the popup's countdown.
        pinDialog.setViewListener(new PasswordKeyboardPopup.OnInputFocusListener() {
            @Override
            public void onViewClicked(View v) {
                presenter.requestSmsCode(new PayinService.ServiceCallback() {
                    @Override
                    public void onSuccess(Map<String, String> countdownParams) {
                        if (pinDialog != null) {
                            pinDialog.startCountDown(countdownParams.get("countDownTime"));
                        }
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg, Exception e) {
                        showCancelTip(errMsg);
                        v.setEnabled(true);
                    }
                });
                v.setEnabled(false);
            }
        });
        showWindow(pinDialog);
    }

    /**
     * 展示动态密码键盘
     *
     * @param params
     */
    @Override
    public void showKeypadDialog(final Map<String, String> params) {
        keypadDialog = new CreditKeyboardPopup(activity, params);
        keypadDialog.setPayListener(new CreditKeyboardPopup.CardInfoCallback() {
            @Override
            public void onCardInfo(boolean cancel, int year, int month, String cvv, String smsCode) {
                if (cancel) {
                    presenter.onPaymentError(null, PluginError.W101.getCode(), PluginError.W101.getMessage(), null);
                    return;
                }

                String orderId = params.get("OrderId");
                // The expiry is MMYY: month 3 with year 2027 gives "03" then "27", so "0327"; the
                // year is cut from its third character on.
                String expire = month < 10 ? "0" + month : String.valueOf(month);
                expire += String.valueOf(year).substring(2);
                //处理后的数据
                String userInfo = expire + cvv;

                // Same length-prefix rule as the PIN path: expiry "0327" plus cvv "123" is
                // "0327123", length 7, so pinInfo is "07" + "0327123" + orderId.
                String pinInfo = userInfo.length() < 10 ? "0" + userInfo.length() : String.valueOf(userInfo.length());
                pinInfo += userInfo + orderId;
                String pinBlockResult = RSA.encryptForPin(PluginConfig.getKeyValue("PinPKey"), pinInfo);
                // Failed encryption of card data is reported as PEK0030, which keeps it apart from
                // the PIN failure code PEK0029.
                if (StringUtils.isEmpty(pinBlockResult)) {
                    presenter.onPaymentError(null, PluginError.PEK0030.getCode(), PluginError.PEK0030.getMessage(), null);
                    return;
                }
                presenter.submitPin(orderId, pinBlockResult, smsCode);
            }
        });

        // Same SMS request pattern as the PIN popup, but this popup's countdown method is
        // startCountdown.
        keypadDialog.setClickListener(new CreditKeyboardPopup.ViewActionListener() {
            @Override
            public void onViewClicked(View v) {
                presenter.requestSmsCode(new PayinService.ServiceCallback() {
                    @Override
                    public void onSuccess(Map<String, String> countdownParams) {
                        if (keypadDialog != null) {
                            keypadDialog.startCountdown(countdownParams.get("countDownTime"));
                        }
                    }

                    @Override
                    public void onFailure(String errCode, String errMsg, Exception e) {
                        showCancelTip(errMsg);
                        v.setEnabled(true);
                    }
                });
                v.setEnabled(false);
            }
        });
        showWindow(keypadDialog);
    }

    /**
     * Despite the name, this toggles input visibility on each popup created so far. Popups never
     * shown are null and skipped, and closed ones keep their reference, so they are still toggled.
     */
    @Override
    public void setButtonsEnabled(boolean enable) {
        if (keypadDialog != null) {
            keypadDialog.setInputMsgVisible(enable);
        }
        if (captchaDialog != null) {
            captchaDialog.setInputVisible(enable);
        }
        if (pinDialog != null) {
            pinDialog.setInputVisible(enable);
        }
    }

    /**
     * Closes any popup currently showing and keeps the references; setButtonsEnabled and the SMS
     * callbacks may still reach these objects afterwards.
     */
    @Override
    public void dismissAllDialogs() {
        if (keypadDialog != null && keypadDialog.isShowing()) {
            keypadDialog.dismiss();
        }
        if (captchaDialog != null && captchaDialog.isShowing()) {
            captchaDialog.dismiss();
        }
        if (pinDialog != null && pinDialog.isShowing()) {
            pinDialog.dismiss();
        }
    }

    // ==================== 内部辅助类 ====================

    /**
     * 查询订单状态的线程
     */
    private class OrderQueryThread extends Thread {
        /**
         * Set by the dialog's cancel button on the UI thread and read here; the thread clears it
         * when it returns so the next run starts uncancelled.
         */
        boolean cancelled = false;

        @Override
        public void run() {
            // second counts ticks of about one second, so the loop runs 10 times before the final
            // prompt.
            int second = 0;
            int totalSec = 10;
            //等待10秒
            while (second < totalSec) {
                // Checking both before and after the sleep means a cancel made during the sleep is
                // caught before the next UI update is posted.
                if (cancelled) {
                    cancelled = false;
                    return;
                }
                second++;
                // An interrupt is printed and ignored; the tick still counts, so an interrupted
                // run finishes sooner rather than stopping.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (cancelled) {
                    cancelled = false;
                    return;
                }
                // 刷新提示信息
                final StringBuffer status = new StringBuffer(ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_querying") + ".");
                // (second - 1) % 3 extra dots cycle the text: tick 1 shows one dot, tick 2 two,
                // tick 3 three, tick 4 one again.
                for (int i = 0; i < (second - 1) % 3; i++) {
                    status.append(".");
                }
                // A final copy of the counter is needed because the posted Runnable reads it
                // later, after second has moved on.
                final int elapsed = second;
                // Dialog views belong to the UI thread, so each update is posted there. Remaining
                // time is totalSec - elapsed, from 9 after the first tick down to 0.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogManager.getInstance().updateDialogText(DIALOG_MAIN_ID, new String[]{
                                ResourceUtils.getString(activity, "brinetec_tip_orderquery"),
                                status.toString(), String.format(ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_wating"), (totalSec - elapsed)),
                                ResourceUtils.getString(activity, "brinetec_tip_cancel")});
                        // The OK button stays disabled while the count runs, so a retry cannot
                        // start mid-wait.
                        updateRetryButton(false);
                    }
                });
            }
            // 等待结束
            activity.runOnUiThread(new Runnable() {
                // Posted only when all ten ticks pass without a cancel: the dialog switches to
                // asking whether to keep querying, and its OK button becomes usable.
                @Override
                public void run() {
                    DialogManager.getInstance().updateDialogText(DIALOG_MAIN_ID,
                            ResourceUtils.getString(activity, "brinetec_tip_orderquery"),
                            ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_isquerycontinue"),
                            ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_canclenopwd_yes1"),
                            ResourceUtils.getString(AppContext.getContext(), "brinetec_tip_cancel"));
                    updateRetryButton(true);
                }
            });
        }
    }

    /**
     * 更新重试按钮状态
     *
     * @param enabled true-可用，false-禁用
     */
    private void updateRetryButton(boolean enabled) {
        // The button is changed only when the manager's current dialog view has the main dialog
        // id, so a different dialog on screen is left alone.
        View dialogView = DialogManager.getInstance().getDialogView();
        if (PayinView.DIALOG_MAIN_ID == dialogView.getId()) {// 订单查询中
            // The OK button is found by resource name at run time; a null lookup leaves the state
            // unchanged.
            TextView okButton = (TextView) dialogView.findViewById(ResourceUtils.getId(activity, "brinetec_dia_ok"));
            if (null != okButton) {
                okButton.setEnabled(enabled);
            }
        }
    }
}
