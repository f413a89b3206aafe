/*
 * Signs and encrypts the JSON body of each outgoing request. The body is buffered and parsed, and
 * usersno, timestamp and version are added. All fields then go into a sorted map, and the joined
 * text is hashed into sign while data is still plain. Only after that is data replaced by
 * URL-encoded cipher text. Requests without a body pass through unchanged.
 */
package com.oblafen.base.http.Interceptor;

import com.oblafen.base.AppManager;
import com.oblafen.base.http.utils.HttpAesUtils;
import com.oblafen.base.utils.MD5Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

import org.json.JSONObject;

/**
 * 平台请求体的签名和加密：加上 usersno（用户编号，未登录为空）、timestamp、version；
 * sign = 除 sign 外各字段（data 取加密前的JSON文本）按键名排序拼成 "k=v&...&key=usersno" 的大写MD5；
 * 最后 data 换成 URL编码的 AES 密文。
 */
public class RequestEncryptInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.body() == null) {
            return chain.proceed(request);
        }
        Buffer buffer = new Buffer();
        request.body().writeTo(buffer);
        try {
            String usersno = AppManager.getUserInfo().getUserId();
            // The body must be a JSON object. Any other text throws here and is rethrown as an
            // IOException.
            JSONObject body = new JSONObject(buffer.readUtf8());
            body.put("usersno", usersno == null ? "" : usersno);
            body.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date()));
            body.put("version", "v2.0");
            if (!body.has("data")) {
                // Adding an empty data field makes sure data always takes part in the signed text.
                body.put("data", "");
            }
            // Sorted keys fix the order. For a body holding just these four fields, the text is
            // data=...&timestamp=...&usersno=...&version=...&key=<usersno>.
            Map<String, String> params = new TreeMap<>();
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, body.getString(key));
            }
            StringBuilder signContent = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                signContent.append(param.getKey()).append('=').append(param.getValue()).append('&');
            }
            signContent.append("key=").append(body.getString("usersno"));
            body.put("sign", MD5Utils.digest(signContent.toString()));
            String data = body.getString("data");
            // Empty data skips encryption and is sent as an empty string.
            if (!data.isEmpty()) {
                body.put("data", URLEncoder.encode(HttpAesUtils.encrypt(data), "UTF-8"));
            }
            request = request.newBuilder().post(RequestBody.create(request.body().contentType(), body.toString())).build();
        } catch (Exception e) {
            // Wrapping the failure in an IOException lets it reach the caller through OkHttp's
            // normal error path.
            throw new IOException("请求报文签名加密失败：" + e.getMessage(), e);
        }
        return chain.proceed(request);
    }
}
