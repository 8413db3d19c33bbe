/*
 * Adds nonce and sign headers to outgoing requests, skipping log-upload paths; sign is
 * CryptoUtil.encrypt applied to the nonce followed by a server-adjusted timestamp. The crypto type
 * is initialised on first use. Then, under a lock on AsyncHttpClient.class, the offset between
 * server and local clock is fetched synchronously from AsyncHttpClient.queryServerTimePath until
 * one fetch succeeds. The offset lives in the shared static AsyncHttpClient.serverTimeDeviation,
 * and timeDeviationSynced records whether it is settled.
 */
package com.mideto.base.http.interceptor;

import android.text.TextUtils;

import com.mideto.base.http.AsyncHttpClient;
import com.mideto.base.log.LogManager;
import com.mideto.base.util.CryptoUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 签名拦截器
 */
public class SignInterceptor implements Interceptor {

	private static final String TAG = "SignInterceptor";

	/**
	 * Static, so one successful sync serves every instance; it stays false after a failed fetch,
	 * so the next signed request tries again.
	 */
	private static boolean timeDeviationSynced = false;

	public SignInterceptor() {
		super();
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request request = chain.request();
		// 检查是否需要初始化加解密对象
		checkCryptoInit();
		// 日志上传请求不添加签名
		if (request.url().encodedPath().contains("ecm/terminalLog/upload")) {
			return chain.proceed(request);
		}
		// The lock covers the offset check, the header building and chain.proceed, so signed
		// requests in this process go out one at a time.
		synchronized (AsyncHttpClient.class) {
			// 检查是否需要更新服务器时间偏差
			checkOrUpdateTimeDeviation();
			String nonce = String.valueOf(random());
			// The timestamp is in server time: for example, a local 1,000,000 ms with an offset of
			// -500 gives 999,500.
			String time = String.valueOf(System.currentTimeMillis() + AsyncHttpClient.serverTimeDeviation);
			String sign = sign(nonce, time);
			// Any existing nonce and sign headers are removed first, so the request ends up
			// carrying a single fresh pair.
			return chain.proceed(request.newBuilder().removeHeader("nonce").removeHeader("sign")
					.addHeader("nonce", nonce).addHeader("sign", sign).build());
		}
	}

	/**
	 * 获取随机数，作为一次性的数值
	 *
	 * @return long 随机数
	 */
	private long random() {
		// nextInt(8999) yields 0 to 8998, so the nonce is a four-digit number from 1000 to 9998.
		return new Random().nextInt(8999) + 1000;
	}

	/**
	 * 签名方法
	 *
	 * @param nonce 随机数
	 * @param time 时间毫秒
	 * @return 签名结果
	 */
	private String sign(String nonce, String time) {
		return CryptoUtil.encrypt(nonce + time);
	}

	/**
	 * 检查是否需要初始化加解密算法
	 */
	private void checkCryptoInit() {
		if (CryptoUtil.getCryptoType() == null) {
			LogManager.d(TAG, "初始化Crypto");
			CryptoUtil.initCryptoType();
			LogManager.d(TAG, "初始化Crypto完成：" + CryptoUtil.getCryptoType());
		}
	}

	/**
	 * 检查或更新服务器时间偏差
	 */
	private void checkOrUpdateTimeDeviation() {
		if (AsyncHttpClient.serverTimeDeviation == null || !timeDeviationSynced) {
			if (TextUtils.isEmpty(AsyncHttpClient.queryServerTimePath)) {
				LogManager.d(TAG, "服务器地址为空，无法同步服务器时间");
				// With no time endpoint, the offset is fixed at zero and marked synced, so later
				// requests skip this branch.
				AsyncHttpClient.serverTimeDeviation = 0L;
				timeDeviationSynced = true;
			} else {
				// 先把服务器时间偏差设置为0，再进行网络请求
				AsyncHttpClient.serverTimeDeviation = 0L;
				timeDeviationSynced = false;
				// 新建okhttp
				OkHttpClient client = new OkHttpClient.Builder().sslSocketFactory(createSSLSocketFactory())
						.hostnameVerifier(new TrustAllHostnameVerifier()).build();
				String path = AsyncHttpClient.queryServerTimePath;
				Request timeRequest = new Request.Builder().url(path).get().build();
				Call call = client.newCall(timeRequest);
				// 使用execute，不新建子线程进行请求，由上层进行线程分配
				try {
					Response timeResponse = call.execute();
					if (timeResponse.body() != null) {
						String responseStr = timeResponse.body().string();
						LogManager.d(TAG, "请求服务器时间：" + AsyncHttpClient.queryServerTimePath);
						LogManager.d(TAG, "请求服务器时间结果：" + responseStr);
						// The server time comes from the numeric data field; a missing or
						// unparsable field gives 0, which leaves the offset at zero and the flag
						// false, so a later request retries.
						long serverTime = new JSONObject(responseStr).optLong("data");
						if (serverTime != 0L) {
							// Example: a server time of 1,000,500 and a local time of 1,000,000
							// give an offset of +500 ms, which is added to later timestamps.
							AsyncHttpClient.serverTimeDeviation = serverTime - System.currentTimeMillis();
							timeDeviationSynced = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogManager.e(TAG, "请求服务器时间出错：" + e.getLocalizedMessage());
				}
			}
		}
	}

	/**
	 * 创建SSL Socket Factory
	 *
	 * @return ssl socket factory
	 */
	private static SSLSocketFactory createSSLSocketFactory() {
		// Stays null if the TLS context cannot be created or initialised.
		SSLSocketFactory ssfFactory = null;
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new TrustManager[] { new TrustAllManager() }, new SecureRandom());
			ssfFactory = sc.getSocketFactory();
		} catch (Exception ignore) {
		}
		return ssfFactory;
	}

	/*
	 * 信任所有域名
	 */
	private static class TrustAllHostnameVerifier implements HostnameVerifier {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	/*
	 * 信任所有证书
	 */
	private static class TrustAllManager implements X509TrustManager {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			X509Certificate[] x509Certificates = new X509Certificate[0];
			return x509Certificates;
		}
	}
}
