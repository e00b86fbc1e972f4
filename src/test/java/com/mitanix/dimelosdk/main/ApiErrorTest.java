/*
 * Checks how MessagingApi.ApiError.fromNetworkError turns a Volley error into a status and its
 * messages. fromServer wraps an HTTP status and body in a NetworkResponse, while errors without a
 * response map to fixed negative codes by their type.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiErrorTest {

    private static MessagingApi.ApiError fromServer(int status, String body) {
        return MessagingApi.ApiError.fromNetworkError(new VolleyError(
                new NetworkResponse(status, body.getBytes(), false, 0, Collections.<Header>emptyList())));
    }

    @Test
    public void errorsWithoutResponseMapToTheirStatus() {
        assertEquals(-3, MessagingApi.ApiError.fromNetworkError(new NoConnectionError()).status);
        assertEquals(-2, MessagingApi.ApiError.fromNetworkError(new TimeoutError()).status);
        // A plain VolleyError, with neither a known subtype nor a response, falls to -1.
        assertEquals(-1, MessagingApi.ApiError.fromNetworkError(new VolleyError()).status);
    }

    @Test
    public void serverBodyFillsTheError() {
        MessagingApi.ApiError error = fromServer(422, "{\"error\":\"bad\",\"localizedError\":\"Mauvais\",\"status\":\"409\"}");
        // The status inside the JSON body (409, given as a string) overrides the HTTP status 422.
        assertEquals(409, error.status);
        assertEquals("bad", error.error);
        assertEquals("Mauvais", error.localizedError);

        error = fromServer(500, "<html>oops</html>");
        // A body that is not JSON keeps the HTTP status and becomes the error text unchanged.
        assertEquals(500, error.status);
        assertEquals("<html>oops</html>", error.error);
    }
}
