/*
 * Service that, while it exists, checks every five seconds whether anything listens on TCP port
 * 20013 on all interfaces by scanning the output of netstat -na, and starts INDIService again when
 * it finds no such line. onCreate starts the polling thread; onDestroy clears the flag, interrupts
 * the thread and waits for it to end.
 */
package com.samsung.scrc.idi.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class INDIServiceGuarder extends Service {
    private static final String TAG = "INDI_ServiceGuarder";
    public static final String INDI_SERVICE_GUARD_ACTION = INDIServiceGuarder.class.getName();
    private static final int INDI_SERVICE_PORT = 20013;
    private static final int CHECK_PERIOD = 5*1000;
    private Thread guarderThread;
    private boolean guarderStarted=false;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        guarderStarted = true;
        guarderThread = new Thread(new Runnable(){

			public void run() {
				while(guarderStarted){
					try{
						// Sleeps before the first check too, so the server has five seconds to
						// open its port; an interrupt here ends the loop.
						Thread.sleep(CHECK_PERIOD);
						if(!checkPortListening(INDI_SERVICE_PORT)){
							Log.w(TAG, "INDI server is not listening, starting INDI service again.");
							// Reaches INDIService.onStart, which cancels any pending delayed stop
							// and starts the server again.
							startService(new Intent(INDIService.INDI_SERVICE_ACTION).setPackage(getPackageName()));
						}
					}catch(InterruptedException e){
						break;
					}catch(IOException e){
						Log.w(TAG, e);
					}
				}
			}
    		
			private boolean checkPortListening(int indiServicePort) throws IOException{
				boolean result = false;
				BufferedReader reader = null;
				boolean isBreak = false;
				
				try{
	    			java.lang.Process p = Runtime.getRuntime().exec("netstat -na");
	    			if(p!=null){
	    				reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
	    				String line = null;
	    				isBreak = false;
	    				while((line=reader.readLine())!=null){
	    					if(line.contains(" 0.0.0.0:" + indiServicePort + " ")){
	    						isBreak = true;
	    						break;
	    					}
	    				}
	    				
	    				if(isBreak){
	    					//server is running well.
	    					result = true;
	    				}else{
	    					result = false;
	    				}
	    			}else{
	    				result = false;
	    			}
	    			
	    		}finally{
	    			if(reader != null){
	    				reader.close();
	    			}
	    		}
				return result;
    		}

        });
        
        guarderThread.start();
        
        Log.d(TAG, "INDI service guarder started.");
    }

    @Override
    public void onStart(Intent intent, int startid) {
    	 Log.d(TAG, "onStart");    	 
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        guarderStarted = false;
		try{
			// The interrupt wakes the thread from its sleep, so it exits without waiting out the
			// five-second period.
			guarderThread.interrupt();
			guarderThread.join();
		}catch(InterruptedException e){
			Log.w(TAG, e);
		}
    }
}
