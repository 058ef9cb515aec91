/*
 * Signs outgoing HTTP requests for the signed-in user. Every request first gets a 30000 timeout.
 * When the current session has a user, the request also gets version headers, a seconds timestamp,
 * the user id and an HMAC-SHA256 signature. generateSignature builds its base string from the
 * upper-cased method, the scheme-host-path URL and all parameters sorted by name. Those parameters
 * are three oauth_ entries plus the query pairs from parseQuery, serialized by joinMap. The user's
 * UserId is the consumer key and the user's Token is the HMAC key, both read from the shared
 * RSSession singleton.
 */
package it.jalvono.mainapp.network;

import android.util.Base64;
import android.util.Log;

import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.SimpleMiddleware;

import it.jalvono.mainapp.model.RSUser;
import it.jalvono.mainapp.util.Config;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class OAuthMiddleware extends SimpleMiddleware {
    private static final int REQUEST_TIMEOUT = 30000;

    @Override
    public void onRequest(AsyncHttpClientMiddleware.OnRequestData data) {
        // Set before the user check, so anonymous requests get the timeout too.
        data.request.setTimeout(REQUEST_TIMEOUT);

        // With no stored user the request leaves with none of the headers below.
        RSUser user = RSSession.getCurrentSession().getUser();
        if (user != null) {
            String ts = generateTimestamp();
            String signature = "";

            // If signing throws, the trace is printed and cs is sent as the empty string set
            // above.
            try {
                signature = generateSignature(data.request, user.UserId, user.Token, ts);
            } catch (Exception e) {
                e.printStackTrace();
            }

            data.request.addHeader("x-rs-version", Config.X_RS_VERSION);
            data.request.addHeader("x-app-version", Config.X_APP_VERSION);
            // cts carries the same ts that went into the signature.
            data.request.addHeader("cts", ts);
            data.request.addHeader("cid", user.UserId);
            data.request.addHeader("cs", signature);

            StringBuilder sb = new StringBuilder();
            sb.append("url: " + data.request.getUri().toString() + "\n");
            sb.append("cts: " + ts + "\n");
            sb.append("cid: " + user.UserId + "\n");
            sb.append("cs: " + signature + "\n");
            Log.d("OAUTH", sb.toString());
        }
    }

    /**
     * Whole seconds since the epoch, e.g. 1700000123456 ms becomes "1700000123".
     */
    private String generateTimestamp() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private String generateSignature(AsyncHttpRequest request, String consumerKey, String consumerSecret, String timestamp) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
        // An empty or null timestamp is replaced, so the signed value can differ from one the
        // caller sent.
        timestamp = (timestamp == null || timestamp.length() == 0) ? generateTimestamp() : timestamp;

        // TreeMap keeps keys sorted, so the joined string is in name order. Query pairs are added
        // last and overwrite an oauth_ entry of the same name.
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("oauth_version", "1.0");
        params.put("oauth_timestamp", timestamp);
        params.put("oauth_consumer_key", consumerKey);
        params.putAll(parseQuery(request.getUri().getQuery()));

        String normalizedRequestParameters = joinMap(params);
        String baseURL = String.format("%s://%s%s", request.getUri().getScheme(), request.getUri().getHost(), request.getUri().getPath());
        // Both URL and parameter string are encoded again, e.g.
        // "GET&https%3A%2F%2Fh%2Fa&oauth_consumer_key%3D...".
        String signatureBase = String.format("%s&%s&%s", request.getMethod().toUpperCase(), URLEncoder.encode(baseURL, "UTF-8"), URLEncoder.encode(normalizedRequestParameters, "UTF-8"));
        consumerSecret = consumerSecret == null ? "" : consumerSecret;
        // A null token becomes "" before being URL-encoded into the key bytes.
        consumerSecret = URLEncoder.encode(consumerSecret, "UTF-8");

        Mac sha256_HMAC  = Mac.getInstance("HmacSHA256");
        SecretKeySpec secret_key = new SecretKeySpec(consumerSecret.getBytes(), "HmacSHA256");
        sha256_HMAC.init(secret_key);
        // Raw MAC bytes go to single-line Base64, then URL-encoding turns '+', '/' and '=' into
        // percent escapes for the header.
        return URLEncoder.encode(Base64.encodeToString(sha256_HMAC.doFinal(signatureBase.getBytes()), Base64.NO_WRAP), "UTF-8");
    }

    /**
     * Keys are written unencoded and values URL-encoded, joined with "&" and the leading "&"
     * stripped. For example {a:"x y", b:"1"} gives "a=x+y&b=1", and an empty map gives "".
     */
    private String joinMap(Map<String, String> map) throws UnsupportedEncodingException {
        String ret = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            ret += "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8").replace(" ", "%20");
        }
        if (ret.length() > 0) ret = ret.substring(1);
        return ret;
    }

    /**
     * Splits on "&" and uses the first "=" as the separator. A later duplicate name overwrites an
     * earlier one, and a part with no "=" maps to an empty value.
     */
    private Map<String, String> parseQuery(String query) {
        // Insertion order does not matter because the caller re-sorts through the TreeMap.
        Map<String, String> params = new HashMap<String, String>();

        if (query != null) {
            try {
                String[] parameters = query.split("&");
                for (int i = 0; i < parameters.length; i++) {
                    // Only the first "=" splits, so "a=b=c" yields name "a" and value "b=c".
                    int p = parameters[i].indexOf("=");

                    if (p >= 0) {
                        String name = parameters[i].substring(0, p);
                        String value = parameters[i].substring(p + 1);
                        params.put(name, value);
                    } else {
                        params.put(parameters[i], "");
                    }
                }
            } catch (Exception e) {}
        }

        return params;
    }
}
