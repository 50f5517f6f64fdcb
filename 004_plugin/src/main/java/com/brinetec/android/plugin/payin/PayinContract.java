package com.brinetec.android.plugin.payin;

import com.brinetec.android.plugin.BasePresenter;
import com.brinetec.android.plugin.BaseView;

import java.util.Map;

/**
 * 将 View 接口、Presenter 接口和 Service 接口汇总到一个契约接口中，包含三个内部接口：
 * PayinPresenter —— Presenter 接口
 * 负责响应 View 层的交互请求（用户点击按钮、操作等），持有 View 接口实例并驱动界面更新；
 * PayinView —— View 接口
 * Presenter 调用它来更新界面或弹出提示，窗口类实现该接口；
 * PayinService —— 网络请求接口
 * 封装与后端的请求操作
 */
public interface PayinContract {

    /** View 接口：定义 UI 层与 Presenter 层的交互协议 */
    interface PayinView extends BaseView {

        /**
         * DialogManager shows, updates and dismisses dialogs by these ids, so each flow needs its
         * own value to close one dialog without touching the others. DIALOG_TIP_ID is the wait
         * dialog that showMessage opens.
         */
        int DIALOG_TIP_ID = -16843094;           // 消息，用于显示加载状态提示
        /**
         * The single-button cancel tip and the order-query dialog share this id, so
         * dismissById(DIALOG_MAIN_ID) closes whichever is up. updateRetryButton only acts on a
         * dialog carrying it.
         */
        int DIALOG_MAIN_ID = -16843092;          // 主提示框，订单查询提示
        /**
         * This has the same value as DIALOG_MAIN_ID, so both names refer to one dialog; the query
         * thread updates it through DIALOG_MAIN_ID.
         */
        int DIALOG_QUERY_ID = -16843092;         // 订单查询中
        /**
         * This is the retry tip. Its cancel button reports W101 only when chan is 1.
         */
        int DIALOG_RETRY_ID = -16843093;         // 重试确认
        /**
         * This is the captcha reset confirmation. Yes moves to the keyboard chosen by AccType, and
         * no restores the captcha input.
         */
        int DIALOG_CANCEL_NOPWD_ID = -16843091;  // 取消支付确认对话框

        /**
         * 显示加载提示信息
         * @param msg 提示文字的资源名
         */
        void showMessage(String msg);

        /**
         * 关闭指定的 Dialog
         * @param dialogId 要关闭的 Dialog 编号
         */
        void dismissDialog(int dialogId);

        /**
         * 设置按钮是否可点击
         * @param enable true-可点击，false-不可点击
         */
        void setButtonsEnabled(boolean enable);

        /**
         * 关闭所有 Dialog
         */
        void dismissAllDialogs();

        /**
         * 展示短信验证框
         * @param params
         */
        void showCaptchaDialog(Map<String, String> params);

        /**
         * 展示密码框
         * @param params
         */
        void showPinDialog(Map<String, String> params);

        /**
         * 展示动态密码键盘
         * @param params
         */
        void showKeypadDialog(Map<String, String> params);

        /**
         * 显示订单查询对话框
         * @param params 查询所需参数
         */
        void showOrderQueryDialog(Map<String, String> params);

        /**
         * 显示取消确认提示
         * @param retTip 提示内容
         */
        void showCancelTip(String retTip);

        /**
         * 显示重试确认提示
         * @param chan  标识，为 1 时取消后通知支付失败
         * @param retTip 提示内容
         */
        void showRetryTip(final int chan,String retTip);

    }

    /** Presenter 接口：定义 UI 层可调用的业务操作 */
    interface PayinPresenter extends BasePresenter {

        /**
         * 通知支付失败
         * @param notifyString 通知内容
         * @param code 错误代码
         * @param msg 错误信息
         * @param e 异常对象
         */
        void onPaymentError(String notifyString, String code, String msg, Exception e);

        /**
         * 提交密码框信息
         * @param orderId 订单号
         */
        void submitPin(String orderId, String pinBlockResult,String smsCode);

        /**
         * 请求短信验证码
         */
        void requestSmsCode(PayinService.ServiceCallback callback);

        /**
         * 用户取消支付
         */
        void cancelPayment();

        /**
         * 重试订单查询
         */
        void retryQuery();
    }

    /** Service 接口：封装与后端的通信操作 */
    interface PayinService {

        /**
         * 插件初始化，上送商户订单，取得订单信息
         * @param orderInfo 商户订单信息(upPay.Req)
         * @param orderId 订单号
         */
        void initPlugin(String orderInfo, String orderId, ServiceCallback callback);

        /**
         * 提交支付信息
         * @param params 原始请求参数
         * @param serverIp 服务器地址
         * @param payType 支付类型
         * @param payData 加密的密码或卡信息
         * @param smsCode 短信验证码
         */
        void submitPayment(Map<String, String> params, String serverIp, String payType, String payData, String smsCode, ServiceCallback callback);

        /**
         * 请求短信验证码
         * @param callback 回调接口
         */
        void requestSmsCode(ServiceCallback callback);

        /**
         * 查询订单状态
         * @param orderId 订单号
         * @param tradeId 交易类型
         */
        void queryOrder(String orderId, String tradeId,String serverIp, ServiceCallback callback);

        /**
         * 取消请求
         */
        void cancelRequest();


        /** 回调接口：网络请求结果回调 */
        interface ServiceCallback {
            /**
             * 请求成功回调（短信验证码请求时含倒计时countDownTime）
             * @param params 返回的数据
             */
            void onSuccess(Map<String, String> params);

            /**
             * 请求失败回调
             * @param code  错误代码
             * @param msg  错误信息
             * @param e     异常对象
             */
            void onFailure(String code, String msg, Exception e);
        }
    }
}
