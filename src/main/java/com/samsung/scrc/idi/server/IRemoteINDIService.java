/*
 * Defines a Binder IPC contract for controlling a server in another process: start, stop, sleep
 * and wake it, query its status, version and started state, and stop its guarder. A caller turns
 * an IBinder into this interface through Stub.asInterface, which returns the local object when one
 * lives in the same process and a Proxy otherwise. Each Proxy method writes the descriptor token,
 * sends a fixed transaction code and reads back the result. Stub.onTransact on the receiving side
 * checks the token, calls the implementation and writes the result in the same layout, with
 * booleans sent as int 0 or 1.
 */
package com.samsung.scrc.idi.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Through a Proxy, any method can throw RemoteException, for example when the hosting process has
 * died; an in-process object returned by asInterface is called directly.
 */
public interface IRemoteINDIService
  extends IInterface
{
  public abstract int getINDIServerStatus()
    throws RemoteException;

  public abstract long getINDIServerVersionNumber()
    throws RemoteException;

  public abstract boolean isINDIServiceStarted()
    throws RemoteException;

  public abstract boolean sleepINDIServer()
    throws RemoteException;

  public abstract boolean startINDIService()
    throws RemoteException;

  public abstract boolean stopINDIService()
    throws RemoteException;

  /**
   * Returns nothing, so its reply holds only the exception header.
   */
  public abstract void stopINDIServiceGuarder()
    throws RemoteException;

  public abstract boolean wakeupINDIServer()
    throws RemoteException;

  /**
   * Dispatches incoming transaction codes to the abstract methods. Codes and reply layouts must
   * match Proxy exactly.
   */
  public static abstract class Stub extends Binder
    implements IRemoteINDIService
  {
    /**
     * The same string appears as a literal at every token write and check; all copies must stay
     * identical, because enforceInterface rejects a request whose token differs.
     */
    private static final String DESCRIPTOR = "com.samsung.scrc.idi.server.IRemoteINDIService";
    /**
     * Other apps send these codes from their own copy of Proxy, so renumbering one sends their
     * calls to the wrong method.
     */
    static final int TRANSACTION_getINDIServerStatus = 5;
    static final int TRANSACTION_getINDIServerVersionNumber = 7;
    static final int TRANSACTION_isINDIServiceStarted = 6;
    static final int TRANSACTION_sleepINDIServer = 3;
    static final int TRANSACTION_startINDIService = 1;
    static final int TRANSACTION_stopINDIService = 2;
    static final int TRANSACTION_stopINDIServiceGuarder = 8;
    static final int TRANSACTION_wakeupINDIServer = 4;

    public Stub()
    {
      // Registering under the descriptor lets queryLocalInterface on this same binder return this
      // object, so in-process callers skip the Proxy.
      attachInterface(this, "com.samsung.scrc.idi.server.IRemoteINDIService");
    }

    /**
     * Null input gives null; a binder with a matching local interface is cast and returned; any
     * other binder is wrapped in a new Proxy on each call.
     */
    public static IRemoteINDIService asInterface(IBinder obj)
    {
      if (obj == null)
        return null;
      IInterface iin = obj.queryLocalInterface("com.samsung.scrc.idi.server.IRemoteINDIService");
      // The instanceof test keeps an object registered under this descriptor from being cast if it
      // does not implement this interface.
      if ((iin != null) && ((iin instanceof IRemoteINDIService)))
        return (IRemoteINDIService)iin;
      return new Proxy(obj);
    }

    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Returns true for each code handled here; any other code falls through to Binder.onTransact.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      switch (code)
      {
      // Answers descriptor queries without an interface token.
      case INTERFACE_TRANSACTION:
        reply.writeString("com.samsung.scrc.idi.server.IRemoteINDIService");
        return true;
      case TRANSACTION_startINDIService:
        // A token mismatch makes enforceInterface throw before the implementation runs.
        data.enforceInterface("com.samsung.scrc.idi.server.IRemoteINDIService");
        boolean startResult = startINDIService();
        // The exception header goes before the value because Proxy calls readException first; if
        // startINDIService throws, neither write happens.
        reply.writeNoException();
        // The boolean is sent as an int: true gives 1, false gives 0, which Proxy turns back with
        // a nonzero test.
        int startValue = 0;
        if (startResult)
          startValue = 1;
        reply.writeInt(startValue);
        return true;
      case TRANSACTION_stopINDIService:
        data.enforceInterface("com.samsung.scrc.idi.server.IRemoteINDIService");
        boolean stopResult = stopINDIService();
        reply.writeNoException();
        int stopValue = 0;
        if (stopResult)
          stopValue = 1;
        reply.writeInt(stopValue);
        return true;
      case TRANSACTION_sleepINDIServer:
        data.enforceInterface("com.samsung.scrc.idi.server.IRemoteINDIService");
        boolean sleepResult = sleepINDIServer();
        reply.writeNoException();
        int sleepValue = 0;
        if (sleepResult)
          sleepValue = 1;
        reply.writeInt(sleepValue);
        return true;
      case TRANSACTION_wakeupINDIServer:
        data.enforceInterface("com.samsung.scrc.idi.server.IRemoteINDIService");
        boolean wakeupResult = wakeupINDIServer();
        reply.writeNoException();
        int wakeupValue = 0;
        if (wakeupResult)
          wakeupValue = 1;
        reply.writeInt(wakeupValue);
        return true;
      case TRANSACTION_getINDIServerStatus:
        data.enforceInterface("com.samsung.scrc.idi.server.IRemoteINDIService");
        // The status int is passed through unchanged.
        int status = getINDIServerStatus();
        reply.writeNoException();
        reply.writeInt(status);
        return true;
      case TRANSACTION_isINDIServiceStarted:
        data.enforceInterface("com.samsung.scrc.idi.server.IRemoteINDIService");
        boolean startedResult = isINDIServiceStarted();
        reply.writeNoException();
        int startedValue = 0;
        if (startedResult)
          startedValue = 1;
        reply.writeInt(startedValue);
        return true;
      case TRANSACTION_getINDIServerVersionNumber:
        data.enforceInterface("com.samsung.scrc.idi.server.IRemoteINDIService");
        long versionNumber = getINDIServerVersionNumber();
        reply.writeNoException();
        // A long takes eight bytes, so Proxy must read it with readLong; reading an int here would
        // misread the reply.
        reply.writeLong(versionNumber);
        return true;
      case TRANSACTION_stopINDIServiceGuarder:
        data.enforceInterface("com.samsung.scrc.idi.server.IRemoteINDIService");
        // No value follows the header, matching Proxy, which reads only the exception.
        stopINDIServiceGuarder();
        reply.writeNoException();
        return true;
      default:
        return super.onTransact(code, data, reply, flags);
      }
    }

    private static class Proxy
      implements IRemoteINDIService
    {
      /**
       * Binder received from the service connection; asBinder hands it back so callers can compare
       * or link to it.
       */
      private IBinder mRemote;

      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }

      public IBinder asBinder()
      {
        return this.mRemote;
      }

      public long getINDIServerVersionNumber()
        throws RemoteException
      {
        // Both parcels come from the shared pool and are returned in the finally block, even when
        // transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.scrc.idi.server.IRemoteINDIService");
          // Flags 0 makes this a two-way call, so the reply is filled before transact returns.
          this.mRemote.transact(TRANSACTION_getINDIServerVersionNumber, data, reply, 0);
          // Rethrows an exception the remote side recorded in the reply, before the value is read.
          reply.readException();
          return reply.readLong();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public String getInterfaceDescriptor()
      {
        // Returns the same literal the token writes use.
        return "com.samsung.scrc.idi.server.IRemoteINDIService";
      }

      public int getINDIServerStatus()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.scrc.idi.server.IRemoteINDIService");
          this.mRemote.transact(TRANSACTION_getINDIServerStatus, data, reply, 0);
          reply.readException();
          return reply.readInt();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean isINDIServiceStarted()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.scrc.idi.server.IRemoteINDIService");
          this.mRemote.transact(TRANSACTION_isINDIServiceStarted, data, reply, 0);
          reply.readException();
          // Any nonzero int counts as true: the Stub writes 1 for true and 0 for false.
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean sleepINDIServer()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.scrc.idi.server.IRemoteINDIService");
          this.mRemote.transact(TRANSACTION_sleepINDIServer, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean startINDIService()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.scrc.idi.server.IRemoteINDIService");
          this.mRemote.transact(TRANSACTION_startINDIService, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean stopINDIService()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.scrc.idi.server.IRemoteINDIService");
          this.mRemote.transact(TRANSACTION_stopINDIService, data, reply, 0);
          reply.readException();
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public void stopINDIServiceGuarder()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.scrc.idi.server.IRemoteINDIService");
          this.mRemote.transact(TRANSACTION_stopINDIServiceGuarder, data, reply, 0);
          // No value follows; the reply is read only to surface a remote exception.
          reply.readException();
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }

      public boolean wakeupINDIServer()
        throws RemoteException
      {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try
        {
          data.writeInterfaceToken("com.samsung.scrc.idi.server.IRemoteINDIService");
          this.mRemote.transact(TRANSACTION_wakeupINDIServer, data, reply, 0);
          reply.readException();
          // Reads the 0 or 1 written by the Stub, so 1 becomes true and 0 becomes false.
          return reply.readInt() != 0;
        }
        finally
        {
          reply.recycle();
          data.recycle();
        }
      }
    }
  }
}
