/*
 * Drives INDIService in three ways: through the AIDL proxy as another app would, through a plain
 * startService of its action, and through destroy and rebind, where the server must outlive the
 * service by about a minute. AndroidHost creates, starts, binds and destroys the services. A
 * connection accepted on port 20013 is the sign of a running server.
 */
package com.samsung.scrc.idi.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class INDIServiceTest {
    private static final int RUNNING = 1;
    private static final int SLEEPING = 2;
    private final AndroidHost host = new AndroidHost();
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void shutDown() {
        host.shutDown();
    }

    /** The binder another process holds: no local interface, each call handed on as the binder driver would. */
    private static IBinder otherProcess(final IBinder service) {
        // A fresh Binder has no local interface, so asInterface must wrap it in the generated
        // proxy, and every call is marshalled through Parcels.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                try {
                    return service.transact(code, data, reply, flags);
                } catch (RuntimeException e) {
                    // A RuntimeException, such as the SecurityException caused by a wrong
                    // interface token, is written over the reply from its start. readException on
                    // the caller's side then throws it, as it would across processes.
                    reply.setDataPosition(0);
                    reply.writeException(e);
                    return true;
                }
            }
        };
    }

    @Test
    public void otherAppsCallTheServiceThroughTheProxy() throws RemoteException {
        IBinder binder = otherProcess(host.bind());
        IRemoteINDIService remote = IRemoteINDIService.Stub.asInterface(binder);
        assertFalse(remote instanceof IRemoteINDIService.Stub);

        assertTrue(remote.isINDIServiceStarted());
        assertEquals(RUNNING, remote.getINDIServerStatus());
        assertEquals(INDIServerNativeLib.getINDIServerVersionNumber(), remote.getINDIServerVersionNumber());
        assertTrue(remote.sleepINDIServer());
        assertEquals(SLEEPING, remote.getINDIServerStatus());
        assertTrue(remote.wakeupINDIServer());
        assertEquals(RUNNING, remote.getINDIServerStatus());

        remote.stopINDIServiceGuarder();
        // The call only queues a stop request, and taking it off the queue here means no later
        // carryOut destroys the guarder through it.
        assertEquals(INDIServiceGuarder.INDI_SERVICE_GUARD_ACTION, shadowOf(application).getNextStoppedService().getAction());

        assertTrue(remote.stopINDIService());
        assertFalse(AndroidHost.serverListening());
        assertFalse(remote.isINDIServiceStarted());
        assertTrue(remote.startINDIService());
        assertTrue(AndroidHost.serverListening());

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("another.Interface");
        binder.transact(IRemoteINDIService.Stub.TRANSACTION_getINDIServerStatus, data, reply, 0);
        assertThrows(SecurityException.class, reply::readException);
    }

    @Test
    public void startServiceOnTheActionStartsTheServer() {
        application.startService(new Intent(INDIService.INDI_SERVICE_ACTION).setPackage(application.getPackageName()));
        // carryOut keeps draining the start queue, so starts queued while INDIService handles its
        // own start run in the same call, which the guarder check relies on.
        host.carryOut();

        assertTrue(AndroidHost.serverListening());
        assertTrue(host.services.containsKey(INDIServiceGuarder.class.getName()));
    }

    @Test
    public void destroyStopsTheServerAboutAMinuteLaterUnlessBoundAgain() throws InterruptedException {
        ActivityController<INDIServiceManager> screen = host.launch();
        screen.destroy();
        // Destroying the screen unbinds its one connection, leaving nothing bound to INDIService.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());

        long destroyed = destroyINDIService();
        assertFalse(host.services.containsKey(INDIServiceGuarder.class.getName()));
        // Polls every 500 ms for up to 75 s; the server must go down, but not before 60 s have
        // passed since the destroy.
        while (AndroidHost.serverListening() && System.currentTimeMillis() - destroyed < 75000) {
            Thread.sleep(500);
        }
        assertFalse(AndroidHost.serverListening());
        assertTrue(System.currentTimeMillis() - destroyed >= 60000);

        host.bind();
        destroyed = destroyINDIService();
        // Binding again within the minute must keep the server up, checked 65 s after the destroy,
        // later than the point where it went down above.
        host.bind();
        Thread.sleep(destroyed + 65000 - System.currentTimeMillis());
        assertTrue(AndroidHost.serverListening());
    }

    /** Destroys INDIService as the system does once nothing binds it, and carries out what it asks. */
    private long destroyINDIService() {
        // The time is taken right after destroy and before carryOut runs the stops that destroy
        // queued.
        host.services.remove(INDIService.class.getName()).destroy();
        long destroyed = System.currentTimeMillis();
        host.carryOut();
        return destroyed;
    }
}
