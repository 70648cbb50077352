/*
 * Defines a Binder interface with a single call, getName, which returns a string. Stub is the
 * serving side: onTransact decodes incoming transactions and calls the subclass's getName.
 * asInterface returns the local object when the binder lives in the same process; otherwise it
 * wraps the binder in a Proxy that marshals the call through Parcels. Default answers null for
 * everything, and setDefaultImpl can install a fallback that Proxy uses when the remote side does
 * not handle the call.
 */
package com.renvivel.app.notification_listener.keeplive.service;

public interface KeepLiveServer extends android.os.IInterface {
    public String getName() throws android.os.RemoteException;


    public static abstract class Stub extends android.os.Binder implements KeepLiveServer {
        /**
         * Interface token that Proxy writes and Stub checks, so both ends must use the same string
         * or enforceInterface rejects the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.renvivel.app.notification_listener.keeplive.service.KeepLiveServer";

        /**
         * Codes for interface calls start at FIRST_CALL_TRANSACTION. INTERFACE_TRANSACTION,
         * handled below, is a reserved system code that is answered with the descriptor.
         */
        static final int TRANSACTION_getName = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface returns it directly
            // and same-process callers skip Parcel marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }


        public static KeepLiveServer asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof KeepLiveServer))) {
                return ((KeepLiveServer) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getName: {
                    // The caller's token is checked before getName runs. The reply then carries a
                    // no-exception marker followed by the string, which is the order Proxy.getName
                    // reads them in.
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _result = this.getName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                default: {
                    // Unknown codes go to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements KeepLiveServer {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }


            @Override
            public java.lang.String getName() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the remote side did not handle the code; in that
                    // case the static default implementation, if one is set, answers instead.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_getName, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getName();
                    }
                    // Rethrows any exception the remote side wrote into the reply before the
                    // string is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    // Both pooled Parcels are returned in finally, so they are recycled even when
                    // the call throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public static KeepLiveServer sDefaultImpl;
        }

        /**
         * Set once per process: after a non-null implementation is stored, any further call
         * throws. Passing null stores nothing and returns false.
         */
        public static boolean setDefaultImpl(KeepLiveServer impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        public static KeepLiveServer getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * asBinder returns null, so this implementation is backed by no Binder at all.
     */
    class Default implements KeepLiveServer {
        public android.os.IBinder asBinder() {
            return null;
        }

        @Override
        public java.lang.String getName() throws android.os.RemoteException {
            return null;
        }
    }
}
