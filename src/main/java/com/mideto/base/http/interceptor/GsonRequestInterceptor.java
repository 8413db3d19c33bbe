/*
 * Serializes a request object to a JSON string by delegating to JsonUtils.toJson, which fills in
 * JsonRequestInterceptor's abstract conversion.
 */
package com.mideto.base.http.interceptor;

import com.mideto.base.json.JsonUtils;

/**
 * 此类需要Application层使用Gson包，并初始化{@link JsonUtils}
 */
public class GsonRequestInterceptor extends JsonRequestInterceptor {

    public GsonRequestInterceptor() {
        super();
    }

    @Override
    public String convertJsonToObj(Object requestObj) {
        return JsonUtils.toJson(requestObj);
    }
}
