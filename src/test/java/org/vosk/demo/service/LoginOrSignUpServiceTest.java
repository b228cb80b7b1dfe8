/*
 * Tests LoginOrSignUpService's token handling against the backend stub. Each case is set up by
 * writing tokens into the shared TokenStore under access_token and refresh_token. The cases are
 * login, reuse of a still-valid access token, refresh after it expires, a refresh the backend
 * turns down, and the result when both tokens have expired. The last test checks that
 * HttpClient.postJson reports a failed call as an error.
 */
package org.vosk.demo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.vosk.demo.TestSupport.backend;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.vosk.demo.TestSupport;
import org.vosk.demo.bean.HttpClient;
import org.vosk.demo.utils.TokenStore;

@RunWith(RobolectricTestRunner.class)
public class LoginOrSignUpServiceTest {
    /**
     * A fixed address is passed where the service takes the device IP, so results do not depend on
     * the test machine's network.
     */
    private static final String IP = "10.0.2.15";
    private LoginOrSignUpService service;
    private final TokenStore store = TokenStore.getInstance();

    @BeforeClass
    public static void stubs() throws Exception {
        TestSupport.startStubs();
    }

    @Before
    public void setUp() {
        service = new LoginOrSignUpService(RuntimeEnvironment.getApplication());
    }

    /**
     * Lets each test choose the expiry times it needs, whatever times the backend returned.
     */
    private void save(AuthInfo info, long accessExpiry, long refreshExpiry) {
        store.saveToken("access_token", info.getAccessToken(), accessExpiry);
        store.saveToken("refresh_token", info.getRefreshToken(), refreshExpiry);
    }

    @Test
    public void loginGivesFreshTokensOrNullWithoutData() {
        AuthInfo info = service.loginOrSignUp("login-token", IP);
        assertNotNull(info.getAccessToken());
        assertNotNull(info.getRefreshToken());
        assertNotEquals(info.getAccessToken(), info.getRefreshToken());
        assertEquals(info.getRefreshTokenExpiredTime() > info.getAccessTokenExpiredTime(), true);

        // An empty login token gives null instead of an AuthInfo.
        assertNull(service.loginOrSignUp("", IP));
    }

    @Test
    public void accessTokenIsKeptWhileValidAndRefreshedOnceExpired() {
        AuthInfo info = service.loginOrSignUp("login-token", IP);
        long now = System.currentTimeMillis();

        save(info, now + 60_000, info.getRefreshTokenExpiredTime());
        // Counted before the call, so the next assert shows that a valid token is returned without
        // a call to refreshToken.
        int refreshes = backend.requests("refreshToken");
        assertEquals(info.getAccessToken(), service.getAccessToken(IP));
        assertEquals(refreshes, backend.requests("refreshToken"));

        // now - 1 puts the access expiry in the past, so TokenStore.getToken gives "expired" and
        // the service has to refresh.
        save(info, now - 1, info.getRefreshTokenExpiredTime());
        String renewed = service.getAccessToken(IP);
        assertNotEquals(info.getAccessToken(), renewed);
        assertEquals(renewed, store.getToken("access_token"));
        // A refresh replaces both stored tokens. The third call then returns the renewed token
        // from the store.
        assertNotEquals(info.getRefreshToken(), store.getToken("refresh_token"));
        assertEquals(renewed, service.getAccessToken(IP));
    }

    @Test
    public void refreshFailuresAndMissingTokens() {
        AuthInfo info = service.loginOrSignUp("login-token", IP);
        long now = System.currentTimeMillis();

        // A refresh token the backend no longer takes: null, and the stored tokens stay.
        save(info, now - 1, now + 60_000);
        // The first refresh with the just-issued refresh token succeeds. Saving the same old pair
        // again makes the second call reuse a refresh token the backend has already replaced, and
        // that call gives null.
        assertNotNull(service.getAccessToken(IP));
        save(info, now - 1, now + 60_000);
        assertNull(service.getAccessToken(IP));
        assertEquals(info.getRefreshToken(), store.getToken("refresh_token"));
        assertEquals("expired", store.getToken("access_token"));

        // When both tokens have expired, getAccessToken returns the literal "login" instead of a
        // token.
        save(info, now - 1, now - 1);
        assertEquals("login", service.getAccessToken(IP));
    }

    @Test
    public void failedCallIsAnError() {
        // With BACKEND_BASE_URL set, only the path of this URL is kept and sent to that base.
        // onErrorReturn turns the error into the emitted value, so blockingFirst returns it
        // instead of throwing.
        Throwable error = HttpClient.getInstance(RuntimeEnvironment.getApplication())
                .postJson("https://www.backend.example:443/v1/service/unknown", "{}")
                .map(body -> (Throwable) null)
                .onErrorReturn(e -> e)
                .blockingFirst();
        assertNotNull(error);
    }
}
