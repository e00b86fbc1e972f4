/*
 * Tests JwtCodec against the jjwt library. A token built with setPayload and createToken must
 * verify with jjwt using the same key, and must also read back through JwtCodec's own parseClaims
 * and isIssuedNow.
 */
package com.mitanix.dimelosdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JwtCodecTest {
    private static final byte[] KEY = JsonUtils.hexToBytes("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");

    @Test
    public void aCreatedTokenIsSignedHs256AndParsesBack() throws Exception {
        String token = new JwtCodec()
                .setPayload(new JSONObject().put("userId", "u-1").put("userName", "Ann?>").put("apiKey", "k")
                        .put("extra", new JSONObject().put("plan", "gold").toString()))
                .createToken(KEY, null);

        // jjwt checks the signature with a key made from the same bytes, so a token signed with
        // any other key would throw here instead of returning claims.
        Claims claims = Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor(KEY)).build().parseClaimsJws(token).getBody();
        assertEquals("u-1", claims.get("userId"));

        // parseClaims keeps the name with '?' and '>' unchanged, turns the JSON-string claim
        // "extra" into a JSONObject, and leaves an absent claim such as installationId null.
        HashMap<String, Object> parsed = JwtCodec.parseClaims(token);
        assertEquals("Ann?>", parsed.get("userName"));
        assertEquals("gold", ((JSONObject) parsed.get("extra")).getString("plan"));
        assertNull(parsed.get("installationId"));
    }

    @Test
    public void aMalformedTokenGivesNoClaims() {
        // A string without three dot-separated parts, or null, yields an empty map rather than an
        // exception.
        assertTrue(JwtCodec.parseClaims("a.b").isEmpty());
        assertTrue(JwtCodec.parseClaims(null).isEmpty());
    }

    @Test
    public void isIssuedNowHoldsWithoutIatOrForAnIatNotInThePast() throws Exception {
        // In seconds, the same unit as the iat claim.
        long now = System.currentTimeMillis() / 1000;
        assertTrue(JwtCodec.isIssuedNow(token(new JSONObject().put("userId", "u"))));
        // 60 seconds on either side of now: a token with no iat, or with a future iat, counts as
        // issued now, but a past iat does not.
        assertTrue(JwtCodec.isIssuedNow(token(new JSONObject().put("iat", now + 60))));
        assertFalse(JwtCodec.isIssuedNow(token(new JSONObject().put("iat", now - 60))));
        assertFalse(JwtCodec.isIssuedNow(null));
    }

    private static String token(JSONObject payload) {
        return new JwtCodec().setPayload(payload).createToken(KEY, null);
    }
}
