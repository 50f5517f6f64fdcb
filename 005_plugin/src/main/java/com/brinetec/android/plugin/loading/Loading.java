package com.brinetec.android.plugin.loading;

import android.os.Bundle;

import com.brinetec.android.plugin.BasePluginCallback;
import com.brinetec.android.plugin.BasePluginView;
import com.brinetec.android.plugin.js.JsBridge;

import org.json.JSONObject;

public interface Loading {

    interface PayView extends BasePluginCallback {

        int MODE_PRIMARY = -16843014;

        int MODE_SECONDARY = -16843013;

        boolean setOrientation(String mode);

        void showResult(String result);

        void close();

        void hideLoading();

        void showError(String error);

        void showLoading();

        void showMessage(String message);

        void onJsonEvent(JSONObject jsonObject, String errorCode);

        void onJsonCallback(JSONObject jsonObject, String errorCode);

        void onJsonError(JSONObject jsonObject, String errorCode);

        void onJsonNotice(JSONObject jsonObject, String errorCode);

        String getOrderId();

        void onJsonFinish(JSONObject jsonObject, String errorCode);
    }

    interface PayPresenter extends BasePluginView {

        void release();

        boolean start(Bundle bundle);

        void loadPlugin(String ua);

        void queryOrder();

        void fetchConfig();

        String getBroadcast();

        void uploadFile(JsBridge jsBridge, JSONObject jsonObject, String errorCode);
    }

    interface Loader {

        void initPlugin(String requestJson, String merchOrderId, String ua, PluginInitListener listener);

        void queryOrder(String requestJson, String merchOrderId, PluginInitListener listener);

        void fetchConfig();

        void uploadFile(JSONObject jsonObject, UploadListener listener);

        interface PluginInitListener {

            void onSuccess(String result);

            void onFailure(String errCode, String errMsg, Exception e);
        }

        interface UploadListener {

            void onSuccess(String result);

            void onFailure(String errCode, String errMsg, String fileId);
        }

    }
}
