/*
 * Checks that INDIServiceGuarder asks for INDIService again once the native server stops, and asks
 * for nothing once the guarder itself is gone. Robolectric runs no service by itself, so the test
 * watches the start request on the shadow application's queue and has AndroidHost carry it out.
 */
package com.samsung.scrc.idi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class INDIServiceGuarderTest {
    private final AndroidHost host = new AndroidHost();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    @After
    public void shutDown() {
        host.shutDown();
    }

    @Test
    public void guarderStartsINDIServiceAgainWhenTheServerStopsListening() throws InterruptedException {
        host.bind();
        INDIServerNativeLib.stopServer();

        Intent restart = null;
        // Polls every 500 ms, at most 40 times (20 s), and stops at the first queued start; peek
        // leaves that start queued so carryOut below can run it.
        for (int i = 0; i < 40 && restart == null; i++) {
            Thread.sleep(500);
            restart = application.peekNextStartedService();
        }
        assertEquals(INDIService.INDI_SERVICE_ACTION, restart.getAction());
        host.carryOut();
        assertTrue(AndroidHost.serverListening());

        // Destroying the guarder's controller ends its watch, so a server stopped after this must
        // draw no start request during the 6 s wait.
        host.services.remove(INDIServiceGuarder.class.getName()).destroy();
        INDIServerNativeLib.stopServer();
        Thread.sleep(6000);
        assertNull(application.getNextStartedService());
    }
}
