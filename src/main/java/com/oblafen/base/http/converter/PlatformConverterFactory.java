/*
 * Converter factory for the platform API. It writes BaseReqBody arguments as JSON with Gson and
 * turns encrypted replies into HttpResponse objects. For a reply it takes data out of the parsed
 * JSON, URL-decodes and decrypts it, then puts it back as plain text or as parsed JSON, depending
 * on the declared data type. Other types get null, so Retrofit moves on to other factories.
 */
package com.oblafen.base.http.converter;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.oblafen.base.http.requestbody.BaseReqBody;
import com.oblafen.base.http.response.HttpResponse;
import com.oblafen.base.http.utils.HttpAesUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLDecoder;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 平台接口：BaseReqBody 写成JSON（签名加密由 RequestEncryptInterceptor 完成）；
 * 响应解密 data（URL编码的AES密文）后读成 HttpResponse，data 为 String 时给出解密后的文本。
 */
public class PlatformConverterFactory extends Converter.Factory {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final Gson gson = new Gson();

    public static PlatformConverterFactory create() {
        return new PlatformConverterFactory();
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(final Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        if (getRawType(type) != BaseReqBody.class) {
            return null;
        }
        // Gson is given the full generic type, so the payload is written according to its declared
        // type parameter.
        return value -> RequestBody.create(JSON, gson.toJson(value, type));
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(type) != HttpResponse.class) {
            return null;
        }
        // The type argument of HttpResponse decides how the decrypted data is put back. For
        // HttpResponse<UserLogInResp>, it is UserLogInResp.
        final Type dataType = getParameterUpperBound(0, (ParameterizedType) type);
        final TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return body -> {
            JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
            // Missing or JSON-null data becomes an empty string and skips decryption.
            String data = json.has("data") && !json.get("data").isJsonNull() ? json.remove("data").getAsString() : "";
            try {
                if (!data.isEmpty()) {
                    data = HttpAesUtils.decrypt(URLDecoder.decode(data, "UTF-8"));
                }
            } catch (Exception e) {
                throw new JsonParseException("data解密失败", e);
            }
            if (dataType == String.class) {
                // For a String type parameter the decrypted text is stored as it is, which is how
                // HttpResponse<String> methods receive JSON text.
                json.addProperty("data", data);
            } else if (!data.isEmpty()) {
                // Other types get the text parsed into a JSON tree. Empty data leaves the field
                // absent.
                json.add("data", JsonParser.parseString(data));
            }
            HttpResponse<?> response = (HttpResponse<?>) adapter.fromJsonTree(json);
            // Reaching this point means the body was parsed and decrypted, so the response is
            // marked as a successful exchange.
            response.setHttpSucceed(true);
            return response;
        };
    }
}
