/*
 * Prepares JSON request bodies for signed HTTP calls and unpacks encrypted responses. The outgoing
 * paths copy every top-level field into a map and add the device number, a millisecond timestamp
 * and, in one variant, a version. They make sure a data field exists, sort the keys, and MD5-sign
 * the resulting "k=v&" string, which ends in "key=<deviceno>". The string-input variants then
 * AES-encrypt and URL-encode data, and decryptData reverses that by URL-decoding and then
 * decrypting. Signing runs before encryption, so the signature covers the plaintext data, and
 * every public method catches all exceptions and returns null.
 */
package com.oblafen.websocket.uitls;

import android.text.TextUtils;

import com.oblafen.PhoneLogger;
import com.oblafen.base.http.utils.HttpAesUtils;
import com.oblafen.base.log.LogHelper;
import com.oblafen.base.log.LogType;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Http 安全工具类
 */

public class HttpSecureUtils {

    public static final String LOG_TAG = "HTTPLOG";

    public static final String KEY_DATA = "data";

    public static final String KEY_SIGN = "sign";

    public static final String KEY_TIME_STAMP = "timestamp";

    public static final String KEY_VERSION = "version";

    public static final String KEY_VERSION_VALUE = "v2.0";

    /**
     * Body field that carries the device number; the same number also closes the signed string as
     * the key value.
     */
    public static final String KEY_DEVICE_NO = "usersno";

    public static final String KEY_SECRET = "key";

    /**
     * Written to data when the body has none, so data always takes part in the signature.
     */
    private static final String DATA_DEFAULT_VALUE = "";

    /**
     * Charset for the MD5 input and for URL-decoding; encryption names UTF-8 directly.
     */
    private static String ENCODE_TYPE = "utf-8";

    /**
     * 添加签名并对data字段加密，失败时返回null
     */
    public static String encryptData(String deviceno, String requestBodyJson) {
        // Parses the body, signs it with the uppercase, versioned scheme, and then encrypts data;
        // any parse, signing or cipher failure prints the trace and yields null.
        try {
            JSONObject jsonObject = new JSONObject(requestBodyJson);
            addSign(deviceno, jsonObject);
            dataAesEncrypt(jsonObject);
            return jsonObject.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 添加签名（data字段不加密），失败时返回null
     */
    public static String encryptData(String deviceno, JSONObject jsonObject) {
        // Signs the caller's object in place with the lowercase scheme and leaves data readable,
        // so the passed object is changed even though a string is returned.
        try {
            addSignKey(deviceno, jsonObject);
            return jsonObject.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 添加签名并对data字段加密，失败时返回null
     */
    public static JSONObject encryptDataToJson(String deviceno, String requestBodyJson) {
        // Runs the same steps as the string-returning overload but hands back the modified object;
        // null means one of the steps failed.
        try {
            JSONObject jsonObject = new JSONObject(requestBodyJson);
            addSign(deviceno, jsonObject);
            dataAesEncrypt(jsonObject);
            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * 对data内容进行解密
     */
    public static JSONObject decryptData(String responseBodyJson) {
        // Null or empty input returns null before any parsing.
        if (TextUtils.isEmpty(responseBodyJson)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(responseBodyJson);
            dataAesDecrypt(jsonObject);
            return jsonObject;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 解析data数据
     */
    private static void dataAesDecrypt(JSONObject responseBodyJson) throws Exception {
        // Missing or empty data is left alone, so responses without a payload pass through
        // unchanged.
        if (!responseBodyJson.has(KEY_DATA)) return;
        String dataParamValue = responseBodyJson.getString(KEY_DATA);

        if (TextUtils.isEmpty(dataParamValue)) return;

        // Undoes dataAesEncrypt in reverse order, URL-decoding first and then AES-decrypting, and
        // the plaintext replaces data.
        String dataDecryptStr = HttpAesUtils.decrypt(URLDecoder.decode(dataParamValue, ENCODE_TYPE));
        responseBodyJson.put(KEY_DATA, dataDecryptStr);
    }

    /**
     * 添加签名（大写MD5，含版本号）
     */
    private static void addSign(String deviceno, JSONObject requestBodyJson) throws Exception {

        // Each existing top-level value is read as a string; if one read fails, the key is logged
        // and signing aborts with a new exception carrying the original message.
        Iterator<String> iterator = requestBodyJson.keys();
        Map<String, String> paramsMap = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                String value = requestBodyJson.getString(key);
                paramsMap.put(key, value);
            } catch (Exception e) {
                LogHelper.i(LogType.Other, String.format("生成签名失败（获取RequestBody中%s值失败）", key));
                throw new Exception(e.getLocalizedMessage());
            }
        }

        // The added fields go into both the body and the map, so the body carries exactly the
        // values that were signed.
        requestBodyJson.put(KEY_DEVICE_NO, deviceno);
        String timeStamp = generateTimeStamp();
        requestBodyJson.put(KEY_TIME_STAMP, timeStamp);
        requestBodyJson.put(KEY_VERSION, KEY_VERSION_VALUE);

        paramsMap.put(KEY_DEVICE_NO, deviceno);
        paramsMap.put(KEY_TIME_STAMP, timeStamp);
        paramsMap.put(KEY_VERSION, KEY_VERSION_VALUE);

        if (!requestBodyJson.has(KEY_DATA)) {
            requestBodyJson.put(KEY_DATA, DATA_DEFAULT_VALUE);
            paramsMap.put(KEY_DATA, DATA_DEFAULT_VALUE);
        }

        // Keys sort in natural String order. For a body {data:x}, this gives data, timestamp,
        // usersno, version, so the signed text is
        // "data=x&timestamp=T&usersno=D&version=v2.0&key=D".
        Collection<String> paramKeySet = paramsMap.keySet();
        List<String> paramKeyList = new ArrayList<>(paramKeySet);
        Collections.sort(paramKeyList);

        StringBuilder sortParamBuilder = new StringBuilder();

        int paramKeyListSize = paramKeyList.size();
        for (int i = 0; i < paramKeyListSize; i++) {
            String paramKey = paramKeyList.get(i);
            String paramValue = paramsMap.get(paramKey);
            sortParamBuilder.append(paramKey);
            sortParamBuilder.append("=");
            sortParamBuilder.append(paramValue);
            sortParamBuilder.append("&");
        }
        sortParamBuilder.append(KEY_SECRET);
        sortParamBuilder.append("=");
        sortParamBuilder.append(deviceno);
        String signContent = sortParamBuilder.toString();

        // The hex digest is uppercased here, while addSignKey lowercases it, so the two schemes
        // differ in case as well as in the version field.
        requestBodyJson.put(KEY_SIGN, Md5Util.MD5Encode(signContent, ENCODE_TYPE).toUpperCase());
    }

    /**
     * 添加签名（小写MD5，不含版本号）
     */
    private static void addSignKey(String deviceno, JSONObject requestBodyJson) throws Exception {

        // Follows the same steps as addSign but without the version field; for {data:x} the signed
        // text is "data=x&timestamp=T&usersno=D&key=D".
        Iterator<String> iterator = requestBodyJson.keys();
        Map<String, String> paramsMap = new HashMap<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                String value = requestBodyJson.getString(key);
                paramsMap.put(key, value);
            } catch (Exception e) {
                LogHelper.i(LogType.Other, String.format("生成签名失败（获取RequestBody中%s值失败）", key));
                throw new Exception(e.getLocalizedMessage());
            }
        }

        requestBodyJson.put(KEY_DEVICE_NO, deviceno);
        String timeStamp = generateTimeStamp();
        requestBodyJson.put(KEY_TIME_STAMP, timeStamp);

        paramsMap.put(KEY_DEVICE_NO, deviceno);
        paramsMap.put(KEY_TIME_STAMP, timeStamp);
        if (!requestBodyJson.has(KEY_DATA)) {
            requestBodyJson.put(KEY_DATA, DATA_DEFAULT_VALUE);
            paramsMap.put(KEY_DATA, DATA_DEFAULT_VALUE);
        }

        Collection<String> paramKeySet = paramsMap.keySet();
        List<String> paramKeyList = new ArrayList<>(paramKeySet);
        Collections.sort(paramKeyList);

        StringBuilder sortParamBuilder = new StringBuilder();

        int paramKeyListSize = paramKeyList.size();
        for (int i = 0; i < paramKeyListSize; i++) {
            String paramKey = paramKeyList.get(i);
            String paramValue = paramsMap.get(paramKey);
            sortParamBuilder.append(paramKey);
            sortParamBuilder.append("=");
            sortParamBuilder.append(paramValue);
            sortParamBuilder.append("&");
        }
        sortParamBuilder.append(KEY_SECRET);
        sortParamBuilder.append("=");
        sortParamBuilder.append(deviceno);
        String signContent = sortParamBuilder.toString();

        PhoneLogger.i("Http请求的签名内容：" + signContent);
        requestBodyJson.put(KEY_SIGN, Md5Util.MD5Encode(signContent, ENCODE_TYPE).toLowerCase());
    }

    /**
     * 对data字段进行Aes加密
     */
    private static void dataAesEncrypt(JSONObject requestBodyJson) throws Exception {
        // Absent or empty data stays as it is, so the empty default added during signing is never
        // encrypted.
        if (!requestBodyJson.has(KEY_DATA)) return;
        String dataParamValue = requestBodyJson.getString(KEY_DATA);

        if (TextUtils.isEmpty(dataParamValue)) return;

        // The ciphertext is URL-encoded before it replaces data; dataAesDecrypt relies on this
        // order when reversing it.
        String dataUrlEncodedStr = URLEncoder.encode(HttpAesUtils.encrypt(dataParamValue), "UTF-8");
        requestBodyJson.put(KEY_DATA, dataUrlEncodedStr);
    }

    /**
     * 生成时间戳
     */
    private static String generateTimeStamp() {
        // Local time as 17 digits down to the millisecond; a new formatter per call avoids sharing
        // a SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return formatter.format(new Date());
    }

}
