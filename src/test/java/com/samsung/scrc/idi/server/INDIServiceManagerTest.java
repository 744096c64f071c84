/*
 * Opens INDIServiceManager through AndroidHost and presses its start and stop buttons. After each
 * press it checks the screen's text, whether the server accepts connections on port 20013, and
 * whether AndroidHost still holds a guarder controller. Every click is followed by carryOut, so
 * the screen's start and stop requests run before the checks, and shutDown after each test
 * destroys the guarder and stops the server.
 */
package com.samsung.scrc.idi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class INDIServiceManagerTest {
    private static final String GUARDER = INDIServiceGuarder.class.getName();
    private final AndroidHost host = new AndroidHost();

    @After
    public void shutDown() {
        host.shutDown();
    }

    @Test
    public void openingTheScreenConnectsAndShowsTheServerVersion() {
        INDIServiceManager screen = host.launch().get();

        assertTrue(screen.findViewById(R.id.startservice).isEnabled());
        assertTrue(screen.findViewById(R.id.stopservice).isEnabled());
        long version = INDIServerNativeLib.getINDIServerVersionNumber();
        // Only the last six decimal digits are shown: a version of 1002003 gives "Server
        // version:2003" followed by a line break.
        assertEquals("Server version:" + (version % 1000000) + "\n", text(screen));
        assertTrue(AndroidHost.serverListening());
        assertTrue(host.services.containsKey(GUARDER));
    }

    @Test
    public void stopButtonStopsGuarderAndServerOnlyWhenRunning() {
        INDIServiceManager screen = host.launch().get();

        click(screen, R.id.stopservice);
        assertTrue(text(screen).endsWith("INDI Service has been stopped.\n"));
        assertFalse(AndroidHost.serverListening());
        // AndroidHost.carryOut removes a controller from the map when a stop request destroys it,
        // so a missing key shows the guarder was stopped.
        assertFalse(host.services.containsKey(GUARDER));

        click(screen, R.id.stopservice);
        assertTrue(text(screen).endsWith("Cannot stop INDI Service!\n"));
    }

    @Test
    public void startButtonStartsOnlyAStoppedService() {
        INDIServiceManager screen = host.launch().get();

        click(screen, R.id.startservice);
        // The service is already running after launch, so a second start is refused.
        assertTrue(text(screen).endsWith("Cannot start INDI Service!\n"));

        click(screen, R.id.stopservice);
        click(screen, R.id.startservice);
        assertTrue(text(screen).endsWith("INDI Service has been started\n"));
        assertTrue(AndroidHost.serverListening());
        assertTrue(host.services.containsKey(GUARDER));
    }

    private void click(INDIServiceManager screen, int id) {
        ((Button) screen.findViewById(id)).performClick();
        host.carryOut();
    }

    private static String text(INDIServiceManager screen) {
        return ((TextView) screen.findViewById(R.id.text)).getText().toString();
    }
}
