/*
 * Signs a message as an HS256 JSON Web Token for the web layer. The message becomes the subject,
 * the caller's key string becomes the HMAC key and ttl sets how long the token stays valid. The
 * compact token is returned under encoded.
 */
package com.obbera.dsi.orangemobile.ocrypto;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.util.Date;

import javax.crypto.SecretKey;

@CapacitorPlugin(name = "OCrypto")
public class OCryptoPlugin extends Plugin {
    @PluginMethod
    public void sign(final PluginCall call) {
        // Both key and ttl must be present. ttl is unboxed into an int.
        final String key = call.getString("key");
        final String msg = call.getString("message");
        final int ttl = call.getInt("ttl");

        Log.i("OCrypto", "TTL:" + ttl);

        // The key string's bytes, in the platform charset, form the HMAC key. jjwt rejects keys
        // under 256 bits, so the string must encode to at least 32 bytes.
        final SecretKey skey = Keys.hmacShaKeyFor(key.getBytes());

        // ttl is in milliseconds. With ttl 60000 the exp claim falls one minute after signing,
        // stored in whole seconds.
        final String jwsString = Jwts.builder().setSubject(msg).signWith(skey, SignatureAlgorithm.HS256)
                .setExpiration(new Date(System.currentTimeMillis() + ttl))
                .compact();

        JSObject ret = new JSObject();
        ret.put("encoded", jwsString);

        call.resolve(ret);
    }
}
