/*
 * Robolectric tests against a backend stub started through TestBackend. Before each test the
 * service receives a new token. The tests check that the app stores the token and that
 * FcmRegisterManager's switch and query calls round-trip through the server. The stub is stopped
 * after every test, so each test starts fresh.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.AppServerStub;

import com.synoza.appdialog.fcm.AppFcmListenerService;
import com.synoza.appdialog.fcm.FcmRegisterManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The token is shared with the backend, and push is switched and queried there.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmServerTest {

    private final AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    private AppServerStub backend;

    @Before
    public void startBackend() throws Exception {
        // Started with an empty second argument, unlike PushMessageTest, which passes its HANDLERS
        // here.
        backend = TestBackend.start(app, "");
        // Delivers the token to a freshly created service the way the messaging service does when
        // a token is issued.
        Robolectric.buildService(AppFcmListenerService.class).create().get().onNewToken("token-1");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void newTokenIsKeptAndSharedWithUuid() {
        assertEquals("token-1", app.getTokenFCM());
        assertEquals(TestBackend.UUID, backend.getUuid("token-1"));
    }

    @Test
    public void pushOffAndOnFollowsServerAndQueryReturnsItsState() {
        // Each change must come back as "success" and be mirrored in the local state that
        // getFcmState reads.
        assertEquals("success", FcmRegisterManager.setActiveState(false, app, TestBackend.UUID, "token-1"));
        assertFalse(FcmRegisterManager.getFcmState(app));
        assertEquals("inactive", FcmRegisterManager.getActiveState(app, TestBackend.UUID, "token-1"));

        assertEquals("success", FcmRegisterManager.setActiveState(true, app, TestBackend.UUID, "token-1"));
        assertTrue(FcmRegisterManager.getFcmState(app));
        assertEquals("active", FcmRegisterManager.getActiveState(app, TestBackend.UUID, "token-1"));
    }

    @Test
    public void refusedChangeLeavesStateAndNullTokenMakesNoRequest() {
        // The backend rejects a token it does not know with "error", and local push state stays
        // on.
        assertEquals("error", FcmRegisterManager.setActiveState(false, app, TestBackend.UUID, "unknown-token"));
        assertTrue(FcmRegisterManager.getFcmState(app));

        int requests = backend.getRequestCount();
        // A null token returns an empty string without contacting the server, which the unchanged
        // request count shows.
        assertEquals("", FcmRegisterManager.setActiveState(false, app, TestBackend.UUID, null));
        assertEquals(requests, backend.getRequestCount());
        assertTrue(FcmRegisterManager.getFcmState(app));
    }
}
