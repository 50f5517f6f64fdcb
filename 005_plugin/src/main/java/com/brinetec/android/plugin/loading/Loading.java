/*
 * Defines the contract between the payment screen, its presenter and the network loader. The
 * presenter drives the view through PayView and hands network work to Loader. Loader reports back
 * through PluginInitListener or UploadListener callbacks. PayPresenterImpl and PluginLoaderImpl
 * are the implementations shown.
 */
package com.brinetec.android.plugin.loading;

import android.os.Bundle;

import com.brinetec.android.plugin.BasePresenter;
import com.brinetec.android.plugin.BaseView;
import com.brinetec.android.plugin.js.JsBridge;

import org.json.JSONObject;

public interface Loading {

    interface PayView extends BaseView {

        int ERROR_DIALOG_ID = -16843014;

        int LOADING_DIALOG_ID = -16843013;

        /**
         * Returning false makes PayPresenterImpl.start fail after every other setup step has
         * already run.
         */
        boolean setOrientation(String mode);

        void showResult(String result);

        void startLocation();

        void hideLoading();

        void showError(String error);

        void reloadPlugin();

        void notifyPayResult(String result);

        void uploadFile(JSONObject jsonObject, String callbackId);

        void showCreditKeyboard(JSONObject jsonObject, String callbackId);

        void showPinKeyboard(JSONObject jsonObject, String callbackId);

        void showNumberKeyboard(JSONObject jsonObject, String callbackId);

        String goBack();

        void startCamera(JSONObject jsonObject, String callbackId);
    }

    interface PayPresenter extends BasePresenter {

        void release();

        boolean start(Bundle bundle);

        void loadPlugin(String ua);

        void queryOrder();

        void exitSession();

        String getBroadcast();

        void uploadFile(JsBridge jsBridge, JSONObject jsonObject, String callbackId);
    }

    interface Loader {

        void initPlugin(String requestJson, String merchOrderId, String ua, PluginInitListener listener);

        void queryOrder(String requestJson, String merchOrderId, PluginInitListener listener);

        void exitSession();

        void uploadFile(JSONObject jsonObject, UploadListener listener);

        interface PluginInitListener {

            void onSuccess(String result);

            /**
             * PluginLoaderImpl signals a domain switch with errCode "-1" and a null message and
             * exception, and PayPresenterImpl retries only on that exact combination.
             */
            void onFailure(String errCode, String errMsg, Exception e);
        }

        interface UploadListener {

            void onSuccess(String result);

            /**
             * fileId may be null, and PayPresenterImpl then forwards an empty string in its place.
             */
            void onFailure(String errCode, String errMsg, String fileId);
        }

    }
}
