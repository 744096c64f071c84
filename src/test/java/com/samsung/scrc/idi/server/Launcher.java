package com.samsung.scrc.idi.server;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as a phone's launcher would, prints the screen's text and ends.
 * Run by the README's start command; its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        AndroidHost host = new AndroidHost();
        INDIServiceManager screen = host.launch().get();
        System.out.println(((TextView) screen.findViewById(R.id.text)).getText());
        host.shutDown();
    }
}
