package com.selnevex.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the SIP service (com.selnevex.service.SipService) offers to the screens bound to it.
 */
public interface ISipService extends IInterface {

	/**
	 * Stores the message as pending in SipMessage.MESSAGE_URI and sends it as SIP MESSAGE to
	 * callee (a number, or a comma list: each number); the row turns sent or failed from the reply.
	 */
	void sendMessage(String message, String callee, int accountId) throws RemoteException;

	/** Calls callee: a plain number is a free app call, "*" first a paid call through credits; mode 1 video. */
	void makeCall(String callee, int mode) throws RemoteException;

	/**
	 * asInterface gives the object only for a binder of this process, because queryLocalInterface
	 * returns null for a proxy from another process.
	 */
	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.selnevex.api.ISipService";

		public Stub() {
			// Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
			// finds it.
			attachInterface(this, DESCRIPTOR);
		}

		public static ISipService asInterface(IBinder binder) {
			return binder == null ? null : (ISipService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
