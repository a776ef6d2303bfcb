/*
 * Defines a Binder callback through which a printer service reports results: whether a run
 * succeeded, a returned string, or an error code with a message. Stub is the receiving side: it
 * unpacks incoming transactions and dispatches them to the three abstract methods. Its Proxy is
 * the sending side, which packs the arguments and sends each call one-way. asInterface picks
 * between the two, and Default offers empty implementations. Both sides must agree on DESCRIPTOR,
 * the transaction codes and the order of the parcel fields.
 */
package com.galvedex.printerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IIminPrinterCallback extends IInterface {
    String DESCRIPTOR = "com.galvedex.printerservice.IIminPrinterCallback";

    void onRaiseException(int code, String msg) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRunResult(boolean isSuccess) throws RemoteException;

    abstract class Stub extends Binder implements IIminPrinterCallback {
        /**
         * These codes are the wire identifiers shared with the other process;
         * FIRST_CALL_TRANSACTION is 1, so onRunResult is the first call and renumbering any of
         * them breaks the dispatch in onTransact.
         */
        static final int TRANSACTION_onRaiseException = 3;
        static final int TRANSACTION_onReturnString = 2;
        static final int TRANSACTION_onRunResult = 1;

        private static class Proxy implements IIminPrinterCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onRunResult(boolean isSuccess) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The interface token has to come first, because onTransact checks it with
                    // enforceInterface before it reads any argument.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(isSuccess ? 1 : 0);
                    // FLAG_ONEWAY: there is no reply parcel, the call does not wait, and remote
                    // failures are not reported back.
                    this.mRemote.transact(Stub.TRANSACTION_onRunResult, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is returned to the pool even when transact throws, and no reply
                    // parcel is ever obtained.
                    _data.recycle();
                }
            }

            public void onReturnString(String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(result);
                    this.mRemote.transact(Stub.TRANSACTION_onReturnString, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onRaiseException(int code, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(code);
                    _data.writeString(msg);
                    this.mRemote.transact(Stub.TRANSACTION_onRaiseException, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process, queryLocalInterface returns the Stub itself and calls run directly;
         * otherwise, or if the local object has the wrong type, calls go through a Proxy over the
         * binder.
         */
        public static IIminPrinterCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IIminPrinterCallback)) {
                return new Proxy(obj);
            }
            return (IIminPrinterCallback) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only real call codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION are not checked against the descriptor.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query by writing DESCRIPTOR into the reply parcel.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    switch (code) {
                        case TRANSACTION_onRunResult:
                            // The arguments are read in the same order the Proxy wrote them, for
                            // example the int code before the message in onRaiseException, and a
                            // boolean travels as a non-zero int.
                            onRunResult(data.readInt() != 0);
                            return true;
                        case TRANSACTION_onReturnString:
                            onReturnString(data.readString());
                            return true;
                        case TRANSACTION_onRaiseException:
                            onRaiseException(data.readInt(), data.readString());
                            return true;
                        default:
                            // Unknown codes go to Binder's own handling, which covers the
                            // remaining system transactions.
                            return super.onTransact(code, data, reply, flags);
                    }
            }
        }
    }

    /**
     * Every callback is an empty method here, so an instance can stand in where results are not
     * needed.
     */
    class Default implements IIminPrinterCallback {
        public void onRunResult(boolean isSuccess) throws RemoteException {
        }

        public void onReturnString(String result) throws RemoteException {
        }

        public void onRaiseException(int code, String msg) throws RemoteException {
        }

        public IBinder asBinder() {
            // The null binder means a Default cannot be sent across processes.
            return null;
        }
    }
}
