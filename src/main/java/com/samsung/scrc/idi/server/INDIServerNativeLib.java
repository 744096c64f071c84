/*
 * Loads the native INDIServer library from a static initializer and exposes the server's controls
 * as static native methods: start, stop, sleep and wake, plus status, version and started queries.
 * Every native method needs that load to have succeeded.
 */
package com.samsung.scrc.idi.server;

import android.content.Context;
import android.util.Log;

public class INDIServerNativeLib {
    private static final String LIB_NAME = "INDIServer";
    /**
     * Set only after System.loadLibrary returns, so loadLibrary skips the load once it has worked
     * and tries again otherwise.
     */
    private static boolean isLoadLib = false;
    
    static {
    	loadLibrary();
    }
    
    public static void loadLibrary(){
    	if(!isLoadLib){
    		try{
    			System.loadLibrary(LIB_NAME);
    			isLoadLib = true;
    		}catch(Exception e){
    			isLoadLib = false;
    			Log.e("NativeLib", "loadLibrary failure!",e);
    		}
    	}
    }
    
    /**
     * Start INDI service
     * @return true indicates successful start of server.
     */
    public static native boolean startServer(Context context);
    
    /**
     * Stop INDI service
     * @return true indicates successful stop of server.
     */
    public static native boolean stopServer();
    
    public static native boolean sleepINDIServer();
    
    public static native boolean wakeupINDIServer();
    
    public static native int getINDIServerStatus();
    
    public static native long getINDIServerVersionNumber();
    
    public static native int getINDIServerMajorVersion();
    
    public static native int getINDIServerMinorVersion();
    
    public static native int getINDIServerBuildVersion();
    
    public static native boolean isINDIServerStarted(); 
}
