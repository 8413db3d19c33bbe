/*
 * Inspects each response after the rest of the chain returns and parses its full body as JSON. A
 * code of 1000 or 1002 sends a broadcast whose action is the app's package name, with a Reason
 * extra. Other codes, non-JSON bodies and null bodies trigger nothing, and on every path that
 * completes, the response is returned as received.
 */
package com.mideto.base.http.interceptor;

import android.content.Intent;

import com.mideto.base.ContextManager;
import com.mideto.base.log.LogManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * token拦截器，如果遇到token失效或过期，则发送广播
 */
public class TokenInterceptor implements Interceptor {

	private static final String TAG = TokenInterceptor.class.getSimpleName();

	@Override
	public Response intercept(Chain chain) throws IOException {

		Request request = chain.request();
		Response response = chain.proceed(request);
		ResponseBody body = response.body();

		if (body == null) {
			return response;
		}
		BufferedSource source = body.source();
		// Long.MAX_VALUE asks the source to buffer the entire body in memory, up to the end of the
		// stream.
		source.request(Long.MAX_VALUE);
		Buffer buffer = source.buffer();
		Charset charset = StandardCharsets.UTF_8;
		MediaType contentType = body.contentType();
		if (contentType != null) {
			try {
				// A charset declared in Content-Type is used; UTF-8 applies when none is declared
				// or the declared one is unsupported.
				charset = contentType.charset(StandardCharsets.UTF_8);
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		}
		{
			// Reading from a clone leaves the buffered bytes in place, so the caller can still
			// consume the body.
			String bodyString = buffer.clone().readString(charset);
			try {
				JSONObject jsonObject = new JSONObject(bodyString);
				// optInt gives 0 when code is absent or not numeric, so such bodies fall through
				// to the default case.
				int code = jsonObject.optInt("code");
				Intent intent = new Intent();
				intent.setAction(ContextManager.getContext().getPackageName());
				switch (code) {
				case 1000:
					LogManager.d(TAG,
							String.format("%s请求token失效，发送广播(action=%s)...", request.url().toString(), ContextManager.getContext().getPackageName()));
					intent.putExtra("Reason", "token失效");
					ContextManager.getContext().sendBroadcast(intent);
					break;
				case 1002:
					LogManager.d(TAG,
							String.format("%s请求token过期，发送广播(action=%s)...", request.url().toString(), ContextManager.getContext().getPackageName()));
					intent.putExtra("Reason", "token过期");
					ContextManager.getContext().sendBroadcast(intent);
					break;
				default:
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return response;
	}
}
