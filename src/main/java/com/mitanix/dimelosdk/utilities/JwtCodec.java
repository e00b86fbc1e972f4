/*
 * Reads claims from JWT strings and builds HMAC-signed tokens. parseClaims base64url-decodes the
 * middle of the token's three dot-separated parts and copies a fixed set of claims into a map.
 * isIssuedNow uses that map for its iat check. createToken joins an encoded header with the
 * payload from setPayload and signs the result through hmacSign.
 */
package com.mitanix.dimelosdk.utilities;

import android.util.Base64;

import app.utils.SdkLog;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JwtCodec {
    private JSONObject payload;

    private static String extractPayload(String jwt) {
        String payload = null;
        if (jwt == null) {
            SdkLog.debug("JWT is null");
        } else {
            String[] jwtPart = jwt.split("\\.");
            // A token with any other number of parts yields no payload, and parseClaims then
            // returns an empty map.
            payload = jwtPart.length == 3 ? jwtPart[1] : null;
            if (jwtPart.length != 3)
                SdkLog.debug("Bad JWT format");
        }
        return payload;
    }
    /**
     * getString throws for a missing key, so that claim is stored as null. It also turns numbers
     * into text, which is how a numeric iat reaches Long.parseLong.
     */
    private static String getJsonString(JSONObject jsonObject, String key) {
        String jsonValue = null;
        try {
            jsonValue = jsonObject.getString(key);
        } catch (Exception er) {
            SdkLog.debug("No " + key + " found in the JWT token");
        }
        return jsonValue;
    }

    private static void putClaims(HashMap<String, Object> claims, JSONObject json) {
        claims.put("userId", getJsonString(json, "userId"));
        claims.put("userName", getJsonString(json, "userName"));
        claims.put("apiKey", getJsonString(json, "apiKey"));
        claims.put("installationId", getJsonString(json, "installationId"));
        claims.put("iat", getJsonString(json, "iat"));
        try{
            // A nested object comes back from getString as its JSON text and is parsed again here;
            // a missing or non-object value leaves extra null.
            JSONObject extraObject = new JSONObject(getJsonString(json, "extra"));
            claims.put("extra", extraObject);
        }
        catch (Exception er) {
            claims.put("extra", null);
        }
    }

    public static HashMap<String, Object> parseClaims(String jwt)
    {
        HashMap<String, Object> claims = new HashMap<String, Object> ();
        String payload = extractPayload(jwt);
        if (payload != null)
        {
            // JWT segments are base64url (RFC 7515), as createToken writes them.
            byte[] decoded = Base64.decode(payload, Base64.URL_SAFE);
            try {
                JSONObject json = new JSONObject(new String(decoded));
                JwtCodec.putClaims(claims, json);
            } catch (Exception e) {
                SdkLog.debug("Bad payload JSON structure");
            }
        }
        return claims;
    }

    public static boolean isIssuedNow(String jwt)
    {
        boolean rtn = false;
        if (jwt != null) {
            Long iat = -1L;
            if (parseClaims(jwt).get("iat") != null)
                iat = Long.parseLong(parseClaims(jwt).get("iat").toString());
            Long now = System.currentTimeMillis() / 1000;
            // A token without iat counts as issued now. Otherwise iat, in seconds, must not be
            // earlier than the current second: iat 100 with now 101 gives false.
            if (iat == -1 || iat >= now) rtn = true;
        }
        return rtn;
    }

    public JwtCodec setPayload(JSONObject payload) {
        this.payload = payload;
        return this;
    }

    public String createToken(byte[] key, Error err) {
        JSONObject header = new JSONObject();
        try {
            header.put("typ", "JWT");
            // The header is new and never has alg, so HS256 is always used here.
            if (!header.has("alg")) header.put("alg", "HS256");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // setPayload must be called first; a null payload throws here, outside the try block.
        String signedContent = CryptoUtils.base64UrlEncode(header.toString().getBytes())
                + "." + CryptoUtils.base64UrlEncode(this.payload.toString().getBytes());

        byte[] sig = null;
        try {
            sig = this.hmacSign(
                    signedContent.getBytes(Charset.forName("US-ASCII")),
                    key,
                    header.getString("alg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // hmacSign returns null for an unsupported alg, and a signing exception also leaves sig
        // null, so the caller gets null instead of a token.
        if (sig == null) return null;
        else {
            signedContent += "." + CryptoUtils.base64UrlEncode(sig);
            return signedContent;
        }

    }

    byte[] hmacSign(byte[] data, byte[] key, String alg) {
        byte[] sig = null;
        if (alg.equals("HS256")) {
            sig = CryptoUtils.hmacSha256(key, data);
        } else if (alg.equals("HS512"))
            sig = CryptoUtils.hmacSha512(key, data);
        return sig;
    }

}
