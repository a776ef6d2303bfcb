/*
 * Defines a printer Binder interface along with both its client and service halves. A client
 * passes the service's IBinder to Stub.asInterface. Each Proxy method then packs the descriptor
 * token, its arguments and a callback binder into a Parcel, and blocks in transact until the reply
 * arrives. A service subclasses Stub, whose onTransact checks the token, unpacks the arguments in
 * the same order and calls the subclass's methods. The two halves share only DESCRIPTOR, the six
 * codes and that argument order.
 */
package com.galvedex.printerservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Consumer;

/**
 * Binder interface of the iMin printer service, holding only the calls IminDriver makes. Each call
 * takes an optional IIminPrinterCallback for its result. DESCRIPTOR and the transaction codes must
 * match the remote side exactly.
 */
public interface IIminPrinterService extends IInterface {
    /**
     * Written first in every request and checked by enforceInterface on the serving side, which
     * throws SecurityException when the tokens differ.
     */
    String DESCRIPTOR = "com.galvedex.printerservice.IIminPrinterService";

    void printerInit(IIminPrinterCallback callback) throws RemoteException;

    void setAlignment(int alignment, IIminPrinterCallback callback) throws RemoteException;

    /**
     * The size crosses the process boundary as a 32-bit float through writeFloat and readFloat, so
     * both ends must use float here.
     */
    void setFontSize(float fontSize, IIminPrinterCallback callback) throws RemoteException;

    void printText(String text, IIminPrinterCallback callback) throws RemoteException;

    void lineWrap(int lines, IIminPrinterCallback callback) throws RemoteException;

    void fullCut(IIminPrinterCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IIminPrinterService {
        /**
         * Codes follow declaration order, starting at FIRST_CALL_TRANSACTION (1).
         */
        static final int TRANSACTION_printerInit = 1;
        static final int TRANSACTION_setAlignment = 2;
        static final int TRANSACTION_setFontSize = 3;
        static final int TRANSACTION_printText = 4;
        static final int TRANSACTION_lineWrap = 5;
        /**
         * onTransact treats this as the highest valid code, so a new call must take code 7 and
         * move that bound with it.
         */
        static final int TRANSACTION_fullCut = 6;

        private static class Proxy implements IIminPrinterService {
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

            /**
             * Writes the token, lets args add the arguments, and waits for the reply. A remote
             * failure comes back through readException.
             */
            private void call(int code, Consumer<Parcel> args,
                              IIminPrinterCallback callback) throws RemoteException {
                // Both parcels come from a shared pool and are recycled in the finally block, even
                // when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Arguments go after the token and before the callback binder, the same order
                    // onTransact reads them in.
                    args.accept(_data);
                    // The callback slot is always written, as a null binder when there is no
                    // callback, so the reader's last read always finds it.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes a two-way call: the calling thread waits until the service's
                    // onTransact returns.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // None of these calls returns a value, so the reply carries only the exception
                    // status, which readException turns back into a thrown exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void printerInit(IIminPrinterCallback callback) throws RemoteException {
                call(TRANSACTION_printerInit, d -> { }, callback);
            }

            public void setAlignment(int alignment, IIminPrinterCallback callback) throws RemoteException {
                call(TRANSACTION_setAlignment, d -> d.writeInt(alignment), callback);
            }

            public void setFontSize(float fontSize, IIminPrinterCallback callback) throws RemoteException {
                call(TRANSACTION_setFontSize, d -> d.writeFloat(fontSize), callback);
            }

            public void printText(String text, IIminPrinterCallback callback) throws RemoteException {
                call(TRANSACTION_printText, d -> d.writeString(text), callback);
            }

            public void lineWrap(int lines, IIminPrinterCallback callback) throws RemoteException {
                call(TRANSACTION_lineWrap, d -> d.writeInt(lines), callback);
            }

            public void fullCut(IIminPrinterCallback callback) throws RemoteException {
                call(TRANSACTION_fullCut, d -> { }, callback);
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface, called in the same
            // process, finds it through queryLocalInterface.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null. An in-process binder is returned directly, skipping marshalling.
         * Otherwise calls go through a Proxy.
         */
        public static IIminPrinterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object under this descriptor that is not an IIminPrinterService is handled
            // like a remote binder and wrapped in a Proxy.
            if (iin == null || !(iin instanceof IIminPrinterService)) {
                return new Proxy(obj);
            }
            return (IIminPrinterService) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The framework's descriptor query carries no interface token, so it is answered
            // before enforceInterface runs.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 6 go to Binder's default handling instead of reaching the switch.
            if (code < TRANSACTION_printerInit || code > TRANSACTION_fullCut) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Arguments are read in the order the Proxy wrote them; the callback always comes last.
            switch (code) {
                case TRANSACTION_printerInit:
                    printerInit(callback(data));
                    break;
                case TRANSACTION_setAlignment: {
                    int alignment = data.readInt();
                    setAlignment(alignment, callback(data));
                    break;
                }
                case TRANSACTION_setFontSize: {
                    float fontSize = data.readFloat();
                    setFontSize(fontSize, callback(data));
                    break;
                }
                case TRANSACTION_printText: {
                    String text = data.readString();
                    printText(text, callback(data));
                    break;
                }
                case TRANSACTION_lineWrap: {
                    int lines = data.readInt();
                    lineWrap(lines, callback(data));
                    break;
                }
                // After the range check only code 6 is left for this branch, so it stands for
                // TRANSACTION_fullCut.
                default:
                    fullCut(callback(data));
                    break;
            }
            // Reached only when the implementation returned normally; the Proxy's readException
            // then sees success.
            reply.writeNoException();
            return true;
        }

        private static IIminPrinterCallback callback(Parcel data) {
            // The binder the Proxy wrote last, possibly null, is turned into a callback by the
            // callback type's own asInterface.
            return IIminPrinterCallback.Stub.asInterface(data.readStrongBinder());
        }
    }
}
