/*
 * Checks the OCrypto plugin's sign method end to end through the bridge. The answer's encoded
 * token is parsed and its signature verified with jjwt, using the same key bytes. Its subject and
 * expiry are then compared with the message and ttl that were sent. A second test expects a key
 * too short for HMAC to produce no answer and a WeakKeyException that reaches the default uncaught
 * handler.
 */
package com.obbera.dsi.orangemobile.ocrypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbera.dsi.orangemobile.WebLayer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.jsonwebtoken.security.WeakKeyException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OCryptoPluginTest {
    /**
     * 32 ASCII characters, which is 32 bytes or 256 bits, the least Keys.hmacShaKeyFor accepts.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";

    @Test
    public void signAnswersAJwsOfTheMessageThatExpiresAfterTtl() throws Exception {
        long before = System.currentTimeMillis();
        JSONObject answer = new WebLayer().call("OCrypto", "sign",
                new JSONObject().put("key", KEY).put("message", "user-42").put("ttl", 60000));
        assertTrue(answer.getBoolean("success"));
        String encoded = answer.getJSONObject("data").getString("encoded");
        Claims claims = Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(KEY.getBytes())).build()
                .parseClaimsJws(encoded).getBody();
        assertEquals("user-42", claims.getSubject());
        long expiry = claims.getExpiration().getTime();
        // The exp claim holds whole seconds, so an expiry of before + 60000 ms can lose up to 999
        // ms; the 59000 lower bound allows for that, and the upper bound uses the later clock
        // reading.
        assertTrue(expiry >= before + 59000 && expiry <= System.currentTimeMillis() + 60000);
    }

    @Test
    public void aKeyUnder32BytesSignsNothing() throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The failure is thrown off the test thread, where it would not fail the test, so a
        // handler records it; the old handler is put back in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> failure[0] = error);
        try {
            WebLayer web = new WebLayer();
            // Null means no answer reached fromNative within the 5 s wait.
            assertNull(web.call("OCrypto", "sign", new JSONObject().put("key", "short").put("message", "m").put("ttl", 1000)));
            // The test expects the WeakKeyException two causes deep in what reached the handler.
            assertTrue(failure[0].getCause().getCause() instanceof WeakKeyException);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
