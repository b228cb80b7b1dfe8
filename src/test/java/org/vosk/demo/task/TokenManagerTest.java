/*
 * Checks TokenManager with the backend stub's "tempToken" request count. A saved long-term token
 * can be read back by a second instance. requestUserData fetches a temporary token synchronously
 * only when a long-term token exists and the current temporary token is no longer valid. The
 * refresh task replaces the token until it is stopped.
 */
package org.vosk.demo.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.vosk.demo.TestSupport.await;
import static org.vosk.demo.TestSupport.backend;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.vosk.demo.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {
    @BeforeClass
    public static void stubs() throws Exception {
        TestSupport.startStubs();
    }

    @Test
    public void tempTokenIsFetchedWithTheLongTermTokenOnDemandAndByTheTask() throws Exception {
        TokenManager manager = new TokenManager(RuntimeEnvironment.getApplication());
        manager.saveLongTermToken("long-term");
        // A fresh instance reads the same value, so the token is persisted beyond the instance
        // that saved it.
        assertEquals("long-term", new TokenManager(RuntimeEnvironment.getApplication()).getLongTermToken());

        manager.requestUserData();
        // The token is read without awaiting, so requestUserData must finish its request before it
        // returns.
        String temp = manager.getTempToken();
        assertNotNull(temp);
        assertTrue(manager.isTempTokenValid());
        // Still valid: no new request.
        int requests = backend.requests("tempToken");
        manager.requestUserData();
        assertEquals(requests, backend.requests("tempToken"));

        manager.startTokenRefreshTask();
        // The task must yield a token different from the first one within the await limit. It is
        // stopped afterwards so that it does not keep running during later tests.
        await(10, () -> !temp.equals(manager.getTempToken()));
        manager.stopTokenRefreshTask();
    }

    @Test
    public void withoutALongTermTokenNothingIsRequested() {
        TokenManager manager = new TokenManager(RuntimeEnvironment.getApplication());
        int requests = backend.requests("tempToken");
        manager.requestUserData();
        assertEquals(requests, backend.requests("tempToken"));
        // With no long-term token, no request is made, and the temporary token stays null and
        // counts as invalid.
        assertNull(manager.getTempToken());
        assertFalse(manager.isTempTokenValid());
    }
}
