package com.brinetec.android.plugin.http.biz;

import com.brinetec.android.plugin.http.comm.Http;
import com.brinetec.android.plugin.http.itf.IHttpEntity;
import com.brinetec.android.plugin.pub.PluginData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.entity.mime.content.ByteArrayBody;

/**
 * 上传文件
 */
public class UploadFile implements IHttpEntity {
	private Http http = new Http();
	private List httpParams;
	private Map fileParams;
	private Map bytesParams;
	
	/**
	 * The three collections are handed to http by reference, so later addFile, addBytes and
	 * addParams calls change what send() uploads.
	 */
	public UploadFile(String url) {
		// 地址
		http.setUrl(url);
		
		// 类型
		http.setType(Http.TYPE_UPLOAD);
		
		// 设置网络超时信息
		http.setConnectTimeout(10);
		http.setSoTimeout(PluginData.getTradeOutTime());
		
		// 初始化参数
		httpParams = new ArrayList();
		fileParams = new HashMap();
		bytesParams = new HashMap();
		
		http.setHttpParams(httpParams);
		http.setFileParams(fileParams);
		http.setBytesParams(bytesParams);
	}

	public void addFile(String key, File file) {
		// A repeated key replaces the earlier file. HashMap leaves the order of the file parts
		// unspecified.
		fileParams.put(key, file);
	}

	public void addBytes(String key, String contentType, byte[] bytes) {
		bytesParams.put(key, new ByteArrayBody(bytes, ContentType.create(contentType), key));
	}
	
	/**
	 * Plain params keep their insertion order and any duplicates, and each one becomes its own
	 * part.
	 */
	public void addParams(String key, String value) {
		NameValuePair param = new BasicNameValuePair(key, value);
		httpParams.add(param);
	}
	
	public Http getHttp() {
		return http;
	}
}
