package com.brinetec.android.plugin.http.comm;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.brinetec.android.plugin.pub.PluginData;

import java.io.File;
import java.nio.charset.Charset;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

/**
 * 网络连接组件
 */
public class Http {
	public static final String TYPE_POST = "post";
	public static final String TYPE_GET = "get";
	public static final String TYPE_UPLOAD = "upload";
	private String url; 					// 地址
	private String encoding = "UTF-8"; 		// 编码
	private String type = TYPE_POST; 		// 类型
	private String userAgent; 				// 用户Agent
	private String sessionId; 				// sessionId
	private CookieStore cookieStore; 		// cookie
	private String cookie; 					// 请求头Cookie
	private int connectTimeout = 10;		// 连接超时
	/**
	 * Both timeouts are in seconds, 10 to connect and 120 to wait for data. The entity classes
	 * replace soTimeout with their own value.
	 */
	private int soTimeout = 120; 			// 等待超时
	private List httpParams; 				// 请求参数
	private Map fileParams; 				// 多文件
	private Map bytesParams; 				// byte[]文件
	/**
	 * This is set only after a response arrives, and it keeps its previous value when execute
	 * throws.
	 */
	private int statusCode; 				// 返回状态码
	
	public Http() {
		// 空构造函数
	}
	
	public Http(String url) {
		this.url = url;
	}
	
	/**
	 * The type is matched case-insensitively. Any other value, including null, sends a GET.
	 */
	public String send() {
		if (TYPE_POST.equalsIgnoreCase(type)) {
			return post();
		} else if(TYPE_UPLOAD.equalsIgnoreCase(type)){
			return upload();
		} else {
			return get();
		}
	}
	
	public String post() {		
		HttpPost httpRequest = new HttpPost(url);
		try {
			// Only httpParams go into the form body. The file and byte maps are used by upload()
			// alone.
			httpRequest.setEntity(new UrlEncodedFormEntity(httpParams, encoding));
			return comm(httpRequest);
		} catch (Exception e){
			throw rethrow(e);
		}
	}
	
	public String get() {
		// httpParams are not added here, so any query must already be part of url.
		HttpGet httpRequest = new HttpGet(url);
		try {
			return comm(httpRequest);
		} catch (Exception e){
			throw rethrow(e);
		}
	}
	
	public String upload() {
		HttpPost httpRequest = new HttpPost(url);
		try {
			// Parts are added in this order: plain params, then files, then byte bodies. Text
			// values use the configured encoding.
			MultipartEntity entity = new MultipartEntity();
			
			// 设置普通参数值
			if ((httpParams != null) && (!httpParams.isEmpty())){
				NameValuePair nameValuePair;
				Iterator iterator = httpParams.iterator();
				while (iterator.hasNext()) {
					nameValuePair = (NameValuePair) iterator.next();
					StringBody body = new StringBody(nameValuePair.getValue(), Charset.forName(encoding));
					entity.addPart(nameValuePair.getName(), body);
				}
			}
			
			// 设置上传文件
			if ((fileParams != null) && (!fileParams.isEmpty())){
				Set set = fileParams.entrySet();
				Map.Entry file = null;
				Iterator iterator = set.iterator();
				while (iterator.hasNext()) {
					file = (Map.Entry) iterator.next();
					FileBody body = new FileBody((File) file.getValue());
					entity.addPart((String) file.getKey(), body);
				}
			}
			
			// 设置上传的byte[]文件
			if ((bytesParams != null) && (!bytesParams.isEmpty())){
				Set set = bytesParams.entrySet();
				Map.Entry file = null;
				Iterator iterator = set.iterator();
				while (iterator.hasNext()) {
					file = (Map.Entry) iterator.next();
					entity.addPart((String) file.getKey(), (ContentBody) file.getValue());
				}
			}
			
			httpRequest.setEntity(entity);
			return comm(httpRequest);
		} catch (Exception e){
			throw rethrow(e);
		}
	}
	
	public void syncCookie(Context context) {
		// This copies the last captured sessionId into the WebView cookie store for url, so a
		// WebView loading url sends the same session.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie(url, "JSESSIONID=" + sessionId);
		CookieSyncManager.getInstance().sync();
	}
	
	private String comm(HttpUriRequest httpRequest) throws Exception {
		// A new client is built for each request. Cookies carry over between calls only through
		// the cookieStore field, which is read back after each execute.
		DefaultHttpClient httpClient = getDefaultHttpClient();
		if (this.cookieStore != null){
			httpClient.setCookieStore(this.cookieStore);
		}
		
		if (this.cookie != null){
			httpRequest.setHeader("Cookie", this.cookie);
		}
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		this.cookieStore = httpClient.getCookieStore();
		
		// 获取与当前地址匹配的sessionId
		if (this.cookieStore != null){
			List<Cookie> cookies = cookieStore.getCookies();
			if (!cookies.isEmpty()) {
				for (Cookie cookie : cookies) {
					// The domain test is a substring match against the whole url, and the first
					// matching cookie wins. Its value is also stored in PluginData.
					if ("JSESSIONID".equalsIgnoreCase(cookie.getName()) && url.contains(cookie.getDomain())){
						sessionId = cookie.getValue();
						PluginData.setSessionId(sessionId);
						break;
					}
				}
			}
		}
		
		// Any status other than 200 returns null, and getStatusCode() tells that apart from an
		// empty 200 body.
		statusCode = httpResponse.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {
			return EntityUtils.toString(httpResponse.getEntity());
		} else {
			return null;
		}
	}

	private DefaultHttpClient getDefaultHttpClient() {
		// connectTimeout and soTimeout are held in seconds and converted to milliseconds here,
		// e.g. 60 s becomes 60000 ms.
		try {
			// ssl
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			
			// HttpParams
			HttpParams params = new BasicHttpParams();
			
			//http链接建立的超时时间设置
			HttpConnectionParams.setConnectionTimeout(params, this.connectTimeout * 1000);
			
			//http建立链接后等待返回的超时时间设置
			HttpConnectionParams.setSoTimeout(params, this.soTimeout * 1000);
			
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			// Redirects are followed automatically by the client.
			HttpClientParams.setRedirecting(params, true);
			if (this.userAgent != null){
				HttpProtocolParams.setUserAgent(params, this.userAgent);
			}
			
			// httpVersion
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			
			// charset
			HttpProtocolParams.setContentCharset(params, this.encoding);
			
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			// A fresh connection manager is created for each request, so connections are not
			// reused across send() calls.
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
			return new DefaultHttpClient(manager, params);
		} catch (Exception e) {
			throw rethrow(e);
		}
	}
	
	public String getUrl() {
		return url;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public CookieStore getCookieStore() {
		return cookieStore;
	}

	public void setCookieStore(CookieStore cookieStore) {
		this.cookieStore = cookieStore;
	}
	
	/**
	 * 连接超时时间(s)
	 * @return
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}
	
	/**
	 * 连接超时时间
	 * @param connectTimeout
	 */
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	/**
	 * 等待返回超时时间(s)
	 * @return
	 */
	public int getSoTimeout() {
		return soTimeout;
	}
	
	/**
	 * 等待返回超时时间(s)
	 * @param soTimeout
	 */
	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	public List getHttpParams() {
		return httpParams;
	}

	public void setHttpParams(List httpParams) {
		this.httpParams = httpParams;
	}

	public Map getFileParams() {
		return fileParams;
	}
	
	public void setFileParams(Map fileParams) {
		this.fileParams = fileParams;
	}

	public Map getBytesParams() {
		return bytesParams;
	}
	
	public void setBytesParams(Map bytesParams) {
		this.bytesParams = bytesParams;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	// 原样抛出受检异常，不做包装
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// This never returns normally. The RuntimeException return type lets callers write throw
		// rethrow(e), and T is inferred at each call site, so their signatures need no throws
		// clause.
		throw (T) thrown;
	}
}
