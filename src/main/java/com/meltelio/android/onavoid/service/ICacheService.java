/*
 * Defines a Binder IPC contract for a cache with four calls: read the current size, read the
 * maximum size, clear it, and set the maximum. Stub is the service side: it decodes incoming
 * Parcels in onTransact and dispatches to the abstract methods a subclass implements. Proxy is the
 * client side: it packs each call into a Parcel and sends it with transact. Both sides share
 * DESCRIPTOR and the TRANSACTION_ codes, and must write and read Parcel fields in the same order,
 * or values are misread.
 */
package com.meltelio.android.onavoid.service;

public interface ICacheService extends  android.os.IInterface{
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends  android.os.Binder implements ICacheService {
        /**
         * Interface token the proxy writes before every call and the stub checks; both processes
         * must use the same string.
         */
        private  static  final  java.lang.String DESCRIPTOR = "com.meltelio.android.onavoid.service.ICacheService";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when the
            // caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ICacheService interface,
         * generating a proxy if needed.
         */
        public  static  ICacheService asInterface(android.os.IBinder obj) {
            // Returns null for a null binder; if the binder is a local Stub, returns it directly
            // so calls skip marshalling; otherwise wraps it in a Proxy that sends every call over
            // IPC.
            return ((obj == null)) ?
                    null :
                    (((((android.os.IInterface) (obj.queryLocalInterface(DESCRIPTOR))) != null) && (
                            (((android.os.IInterface) (obj.queryLocalInterface(DESCRIPTOR))) instanceof ICacheService)
                    )) ?
                            ((ICacheService) ((android.os.IInterface) (obj.queryLocalInterface(DESCRIPTOR)))) :
                            (new ICacheService.Stub.Proxy(obj))
                    );
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getActualSizeInBytes:
                    // enforceInterface consumes the token written by the proxy and throws
                    // SecurityException if it does not match DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getActualSizeInBytes();
                    // The no-exception header must come before the result, because the proxy calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                case TRANSACTION_getMaxSizeInBytes:
                    data.enforceInterface(DESCRIPTOR);
                    long _result2 = this.getMaxSizeInBytes();
                    reply.writeNoException();
                    reply.writeLong(_result2);
                    return true;
                case TRANSACTION_clearCache:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result3 = this.clearCache();
                    reply.writeNoException();
                    // A boolean crosses the Parcel as an int, 1 or 0; the proxy treats any
                    // non-zero value as true.
                    reply.writeInt(((_result3)) ? (1) : (0));
                    return true;
                case TRANSACTION_setMaxCacheSizeBytes:
                    data.enforceInterface(DESCRIPTOR);
                    long _arg0;
                    // Reads the single long the proxy wrote after the token.
                    _arg0 = data.readLong();
                    this.setMaxCacheSizeBytes(_arg0);
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled here go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ICacheService {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override public long getActualSizeInBytes() throws android.os.RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact or
                // readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call blocking: transact returns only after the stub has
                    // filled _reply.
                    mRemote.transact(Stub.TRANSACTION_getActualSizeInBytes, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // result is read.
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public long getMaxSizeInBytes() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                long _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMaxSizeInBytes, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public boolean clearCache() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_clearCache, _data, _reply, 0);
                    _reply.readException();
                    // Decodes the stub's 1/0 int; for example, a reply of 1 gives true.
                    _result = ((0) != (_reply.readInt()));
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override public void setMaxCacheSizeBytes(long maxCacheSizeBytes) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The argument is written after the token, matching the order in which the
                    // stub reads it.
                    _data.writeLong(maxCacheSizeBytes);
                    mRemote.transact(Stub.TRANSACTION_setMaxCacheSizeBytes, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in declaration order; reordering or inserting
         * one changes the wire codes, so both sides must be rebuilt together.
         */
        static final int TRANSACTION_getActualSizeInBytes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getMaxSizeInBytes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_clearCache = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setMaxCacheSizeBytes = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    }

    /**
     * When called through a Proxy, each method can throw RemoteException if the transaction fails.
     */
    public long getActualSizeInBytes() throws android.os.RemoteException;
    public long getMaxSizeInBytes() throws android.os.RemoteException;
    public boolean clearCache() throws android.os.RemoteException;
    public void setMaxCacheSizeBytes(long maxCacheSizeBytes) throws android.os.RemoteException;
}
