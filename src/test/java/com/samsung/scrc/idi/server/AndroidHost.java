package com.samsung.scrc.idi.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android system's part for this app under Robolectric, which neither creates services nor
 * hands binders over by itself: INDIService's binder goes to whoever binds its action, and each
 * startService or stopService of the app is carried out on the service class that the manifest
 * names for its action.
 */
class AndroidHost {
    private final Application application = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApplication = shadowOf(application);
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Creates INDIService if it does not run, binds it once and hands its binder to bindService. */
    IBinder bind() {
        Intent intent = new Intent(INDIService.INDI_SERVICE_ACTION).setPackage(application.getPackageName());
        IBinder binder = service(intent).get().onBind(intent);
        shadowApplication.setComponentNameAndServiceForBindService(
                new ComponentName(application, INDIService.class), binder);
        carryOut();
        return binder;
    }

    /** Opens the launcher screen as the home screen would. */
    ActivityController<INDIServiceManager> launch() {
        bind();
        ActivityController<INDIServiceManager> screen = Robolectric.buildActivity(INDIServiceManager.class).setup();
        carryOut();
        return screen;
    }

    /** Carries out the app's pending startService and stopService calls, in that order. */
    void carryOut() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowApplication.getNextStartedService()) != null; ) {
            service(intent).startCommand(0, 1);
        }
        for (Intent intent; (intent = shadowApplication.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = services.remove(serviceName(intent));
            if (stopped != null) {
                stopped.destroy();
            }
        }
    }

    /** Ends the guarder's watch and the server, so that no server outlives a run. */
    void shutDown() {
        ServiceController<? extends Service> guarder = services.remove(INDIServiceGuarder.class.getName());
        if (guarder != null) {
            guarder.destroy();
        }
        INDIServerNativeLib.stopServer();
    }

    static boolean serverListening() {
        try (Socket socket = new Socket("127.0.0.1", 20013)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private ServiceController<? extends Service> service(Intent intent) {
        String name = serviceName(intent);
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    private String serviceName(Intent intent) {
        return application.getPackageManager().resolveService(intent, 0).serviceInfo.name;
    }
}
