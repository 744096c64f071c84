/*
 * Activity with start and stop buttons that controls INDIService through its remote interface and
 * prints results and the server version to a text view. onCreate binds to the service, and the
 * buttons are enabled only while the connection exists. Each button goes through isServiceRunning,
 * which needs a live connection, and then calls the remote start or stop; the stop path also stops
 * the guarder service first.
 */
package com.samsung.scrc.idi.server;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class INDIServiceManager extends Activity {
    private static final String TAG = "INDIServiceManager";
    private TextView serviceManagerTextView = null;
    private Button startServiceButton;
    private Button stopServiceButton;
    private int maxServiceNum = 100;
   	
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == startServiceButton) {
                if (startINDIService()) {
                    serviceManagerTextView.append("INDI Service has been started\n");
                } else {
                    serviceManagerTextView.append("Cannot start INDI Service!\n");
                }
            }

            if (v == stopServiceButton) {
                if (stopINDIService()) {
                    serviceManagerTextView.append("INDI Service has been stopped.\n");
                } else {
                    serviceManagerTextView.append("Cannot stop INDI Service!\n");
                }
            }
        }
    };

    private IRemoteINDIService mINDIService = null;

    public void setupViews() {
        serviceManagerTextView = findViewById(R.id.text);
        startServiceButton = findViewById(R.id.startservice);
        stopServiceButton = findViewById(R.id.stopservice);
        startServiceButton.setOnClickListener(clickListener);
        stopServiceButton.setOnClickListener(clickListener);
        // Disabled until onServiceConnected supplies the remote interface, so clicks cannot reach
        // a null mINDIService.
        startServiceButton.setEnabled(false);
        stopServiceButton.setEnabled(false);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        setupViews();
        // Starts the bind; the result is ignored here, and the buttons stay disabled until the
        // connection arrives.
        checkServiceBinding();
        
        Log.d(TAG, "Exitting onCreate...");
    }


    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            INDIServiceManager.this.mINDIService = IRemoteINDIService.Stub.asInterface(service);
            startServiceButton.setEnabled(true);
            stopServiceButton.setEnabled(true);
            try {
                // Keep only the lower six decimal digits of the version number.
                long version = mINDIService.getINDIServerVersionNumber();
                // For example, a version number of 12345678 is shown as 345678.
                int masked_version = (int) (version % 1000000); 
                serviceManagerTextView.append("Server version:" + masked_version + "\n");
            } catch (RemoteException e) {
                Log.w(TAG, e);
            }

        }

        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // Dropping the interface makes the next checkServiceBinding call bind again.
            INDIServiceManager.this.mINDIService = null;
            startServiceButton.setEnabled(false);
            stopServiceButton.setEnabled(false);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // onCreate always binds, so the connection is released even when it never arrived or
        // was lost.
        INDIServiceManager.this.unbindService(mConnection);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Returns true only when the remote interface is already set. Otherwise it calls bindService
     * and returns false even when the bind is accepted, because the interface arrives later in
     * onServiceConnected; a refused bind is logged.
     */
    private boolean checkServiceBinding() {
        boolean result = true;

        if ((mINDIService == null) && !bindService(new Intent(
                                                           INDIService.INDI_SERVICE_ACTION).setPackage(getPackageName()),
                                                   mConnection, Context.BIND_AUTO_CREATE)) {
            Log.d(TAG, "bindService fail!");
            result = false;
        } else if (mINDIService == null) {
            result = false;
        }

        return result;
    }

    private boolean isServiceRunning() throws RemoteException {
        // A missing connection is reported as a RemoteException, so both button actions fall into
        // their failure path.
        if (!checkServiceBinding()) {
            throw new RemoteException();
        }

        return mINDIService.isINDIServiceStarted();
    }

    public boolean startINDIService() {
        boolean result = false;
        try {
            // Because INDIService.onBind already starts the server, this branch is taken right
            // after connecting and the method returns false; a start succeeds only after a stop.
            if (isServiceRunning() == true) {
                Log.d(TAG, "Service is already running..");
            } else {
                // Now go ahead and start a new Service.
            	result = mINDIService.startINDIService();
            }
        } catch (RemoteException e) {
            Log.w(TAG, e);
            result =  false;
        }

        return result;
    }

    public boolean stopINDIService() {
        boolean result = false;
        try {
            // Nothing is stopped unless the server is reported as started. The guarder is then
            // stopped before the server, since a guarder that finds the port closed would start
            // INDIService again.
            if (isServiceRunning()) {
                // stop INDI service guard.
                boolean retVal = stopService(new Intent(
                                                              INDIServiceGuarder.INDI_SERVICE_GUARD_ACTION).setPackage(getPackageName()));
                if (retVal) {
                    Log.d(TAG, "INDI service guarder has been stopped.\n");
                } else {
                    Log.w(TAG, "Cannot stop INDI Service guarder!\n");
                }

                // The call returns only after INDIService has run the native stop and waited up to
                // 10 s for the server thread.
                result = mINDIService.stopINDIService();

            } else {
                result = false;
            }
        } catch (RemoteException e) {
            Log.w(TAG, e);
            result = false;
        }

        return result;
    }
}
