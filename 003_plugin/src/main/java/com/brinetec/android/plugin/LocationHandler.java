/*
 * Receives location fixes for a payment and stores each one on it as encrypted text. submitPayment
 * and queryOrder then send that text in the PPI_location cookie.
 */
package com.brinetec.android.plugin;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brinetec.android.plugin.crypto.TripleDesCipher;
import com.brinetec.android.plugin.config.AppInfo;
import com.brinetec.android.plugin.util.OneTwo;

import org.json.JSONObject;

/**
 * 定位监听器
 * 
 */
@SuppressLint("HandlerLeak")
final class LocationHandler extends Handler {

	final BrinetecPluginPayIn payIn;

	LocationHandler(BrinetecPluginPayIn in) {

		this.payIn=in;

	}

    /**
     * 定位回调函数
     * 
     * @param msg what为0时obj为定位结果JSON
     */
	@Override
	public final void handleMessage(Message msg) {

		super.handleMessage(msg);
		//定位回调
		if(msg.what==0){

			JSONObject fix=(JSONObject)msg.obj;
			try{

				double lat=fix.getDouble("lat");
				// A latitude of exactly 0 counts as no fix, and any earlier location is kept.
				if(lat==0){
					return;
				}
				// For example, lat 31.2 and lng 121.5 give "31.2,121.5" before encryption.
				String loc=lat+","+fix.getDouble("lng");
				//加密位置信息
                byte[] enLBSData = TripleDesCipher.encrypt(AppInfo.getKey(), loc.getBytes());
				// Stored before the log line below runs, so a missing errCode or errMsg field
				// fails only after location has been updated.
				this.payIn.location = OneTwo.one2two(enLBSData);

				Log.d("hx","定位信息-->errCode："+String.valueOf(fix.getInt("errCode"))+"/errMsg:"+fix.getString("errMsg")+"/lng:"+String.valueOf(fix.getDouble("lng"))+"/lat:"+String.valueOf(lat));

			}catch(Exception ex){

				// Any failure, such as a missing field or an encryption error, is only printed,
				// and location keeps its previous value.
				ex.printStackTrace();
				
			}

		}

	}

}
