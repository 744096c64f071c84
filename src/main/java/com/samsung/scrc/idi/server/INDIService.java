/*
 * Android service that runs the native INDI server on a background thread, starts a separate
 * guarder service alongside it, and stops both with a delay once the service is destroyed. Binding
 * or a start request calls startINDIService, and the remote binder forwards calls to these private
 * methods or straight to the native library. On destroy, a waiting thread stops the server after
 * about a minute, unless a new bind or start resets the shared lastWaitingTime stamp or the state
 * changes first. currentState moves from STOPPED to STARTTED to WAITING_TO_STOP to STOPPING and
 * back to STOPPED.
 */
package com.samsung.scrc.idi.server;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Calendar;

public class INDIService extends Service {
    private static final String TAG = "INDIService";
    public static final String INDI_SERVICE_ACTION = INDIService.class.getName();

    enum ServiceState {
        STARTTING,
        STARTTED,
        WAITING_TO_STOP,
        STOPPING,
        STOPPED
    }

    /**
     * Static stamp shared with every waiting thread: -1 means no delayed stop is pending;
     * otherwise it holds the start time of the latest waiting thread, which stops the server only
     * while the stamp still equals its own.
     */
    private static long lastWaitingTime = -1;
    private ServiceState currentState = ServiceState.STOPPED; // initially
    private Thread serverThread = null;
    /**
     * Reported by isINDIServiceStarted; it is set on every start before the native server is known
     * to be up, and cleared on stop.
     */
    private boolean serverStarted = false;

    private final IRemoteINDIService.Stub mBinder = new IRemoteINDIService.Stub() {

        public boolean startINDIService() throws RemoteException {
            return INDIService.this.startINDIService();
        }

        public boolean stopINDIService() throws RemoteException {
            return INDIService.this.stopINDIService();
        }

        public boolean isINDIServiceStarted() throws RemoteException {
            return INDIService.this.isINDIServiceStarted();
        }

        public long getINDIServerVersionNumber() throws RemoteException {
            return INDIServerNativeLib.getINDIServerVersionNumber();
        }

        public void stopINDIServiceGuarder() throws RemoteException {
            INDIService.this.stopINDIServiceGuarder();
        }

        public boolean sleepINDIServer() throws RemoteException {
            return INDIServerNativeLib.sleepINDIServer();
        }

        public boolean wakeupINDIServer() throws RemoteException {
            return INDIServerNativeLib.wakeupINDIServer();
        }
        public int getINDIServerStatus() throws RemoteException {
            return INDIServerNativeLib.getINDIServerStatus();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

       	// Resetting the stamp cancels a pending delayed stop, because the waiting thread compares
       	// it with its own start time. It comes first, so a waiting thread that reaches its
       	// deadline during the start does not stop the server that this start brings up.
       	lastWaitingTime = -1;
        startINDIService();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");

        // Returning false means onRebind is not called when clients bind again.
        return false;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
    }

    @Override
    public void onStart(Intent intent, int startid) {
        Log.d(TAG, "onStart");
        // Cancels a pending delayed stop the same way onBind does, including when the guarder asks
        // for a restart.
        lastWaitingTime = - 1;
        startINDIService();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        checkAndStopINDIService();

        Log.d(TAG, "onDestroy exit");
    }

    /**
     * Check whether INDI service can be stopped. Stop it once it can be stopped
     * otherwise keep waiting and re-check it later. Call stopINDIService at
     * last.
     * 
     * @return true indicates stopINDIService is called. false indicates strange
     *         situation happened.
     */
    private boolean checkAndStopINDIService() {
        boolean result = false;

        // Only a fully started service gets a delayed stop; during the one-second start pause or
        // after a stop the state is not STARTTED, so nothing is stopped.
        if (currentState == ServiceState.STARTTED) {
            // stop INDI service guard.
            currentState = ServiceState.WAITING_TO_STOP;
            if (stopService(new Intent(INDIServiceGuarder.INDI_SERVICE_GUARD_ACTION).setPackage(getPackageName()))) {
                Log.d(TAG, "INDI service guarder has been stopped.\n");
            } else {
                Log.w(TAG, "Cannot stop INDI Service guarder!\n");
            }

            // wait for power save criteria.
            final Thread waitingToStop = new Thread(new Runnable() {
                public void run() {
                	// The loop below ends when the state leaves WAITING_TO_STOP, when a bind,
                	// start or newer waiting thread changes the stamp, after more than 60000 ms,
                	// or on interrupt. Example: a client binds 20 s after destroy, the stamp
                	// becomes -1, and this thread only logs and leaves the server running.
                	long oldTime = Calendar.getInstance().getTimeInMillis();
                	lastWaitingTime = oldTime;
                    while(currentState == ServiceState.WAITING_TO_STOP && lastWaitingTime == oldTime){
                         try {
                              Thread.sleep(1000);
                              if (Calendar.getInstance().getTimeInMillis() - oldTime > 60000) {
                                  // Stop INDI Service.
                                  break;
                              }
                         } catch (InterruptedException e) {
                              Log.w(TAG, e);
                              break;
                         }
                     }
                    
                     if(currentState == ServiceState.WAITING_TO_STOP){
                    	 if(lastWaitingTime != oldTime){
                    		 Log.d(TAG, "another app join while waitting to sleep: lastWaitingTime="+lastWaitingTime+", oldTime="+oldTime);
                    	 }else{
                    		 stopINDIService();
                    	 }
                     }
                }
            });

            waitingToStop.start();
            result = true;
        } else {
            Log.w(TAG, "unknown situation: currentState=" + currentState);
            result = false;
        }
        return result;
    }

    /**
     * Start INDI service in native code on a background thread and start the
     * INDI service guarder.
     * 
     * @return always true.
     */
    private boolean startINDIService() {

        // startServer runs on its own thread; stopINDIService calls the native stop and then joins
        // this thread, so the call is expected to return once the server stops. A repeated start
        // replaces serverThread, so only the newest thread is joined.
        serverThread = new Thread(new Runnable() {
            public void run() {
                Log.d(TAG, "Starting INDI service...");

                if (INDIServerNativeLib.startServer(INDIService.this) == false) {
                    Log.i(TAG, "Cannot start server. Check whether server already started.");
                } else {
                    Log.d(TAG, "In run: INDI Service stop running...");
                    stopForeground(true);
                }
            }
        });

        serverThread.start();
        serverStarted = true;

        // Start INDI service guard.
        ComponentName retVal = startService(new Intent(INDIServiceGuarder.INDI_SERVICE_GUARD_ACTION).setPackage(getPackageName()));
        // startService returns null when the guarder service cannot be found; the guarder watches
        // the server port and starts this service again if the server stops listening.
        if (retVal != null) {
            Log.d(TAG, "INDI Service Guard has been started.");
        } else {
            Log.i(TAG, "Fail to start INDI Service Guard!");
        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.w(TAG, e);
        }
        
        // The state turns STARTTED only after the one-second pause, whether or not the native
        // start succeeded.
        currentState = ServiceState.STARTTED;

        return true;
    }

    /**
     * Stop INDI service guarder.
     */
    private void stopINDIServiceGuarder() {
        if (stopService(new Intent(INDIServiceGuarder.INDI_SERVICE_GUARD_ACTION).setPackage(getPackageName()))) {
            Log.d(TAG, "INDI service guarder has been stopped.\n");
        } else {
            Log.w(TAG, "Cannot stop INDI Service guarder!\n");
        }
    }

    /**
     * Stop INDI service in native code.
     * 
     * @return always true.
     */
    private boolean stopINDIService() {
        // Setting STOPPING ends the loop of any waiting thread and keeps it from calling stop a
        // second time.
        currentState = ServiceState.STOPPING;
        
        serverStarted = false;

        if (serverThread.isAlive()) {
            Log.d(TAG, "Server Thread is alive.");
        } else {
            Log.d(TAG, "Server Thread is not alive.");
        }

        if (INDIServerNativeLib.stopServer() == false) {
            Log.w(TAG, "Cannot stop server. Check whether server already stopped!");
        }

        try {
        	Log.d(TAG, "wait for serverThread to stop");
            // join returns after at most 10 s even if the thread is still running; the reference
            // is dropped either way.
            serverThread.join(10*1000);
        } catch (InterruptedException e) {
            Log.w(TAG, "Timeout for stopping server!");
        }

        serverThread = null;
        Log.d(TAG, "Exitting stopINDIService()..");
        
        currentState = ServiceState.STOPPED;

        return true;
    }

    /**
     * Check whether INDI service is started.
     * 
     * @return true indicates startINDIService has been called since the last
     *         stopINDIService.
     */

    private boolean isINDIServiceStarted() {
        Log.d(TAG, "serverStarted=" + serverStarted);
        return serverStarted;
    }
}
