package com.selnevex.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * What the SIP service offers to the screens bound to it. FILL (area D core)
 */
public interface ISipService extends IInterface {

	void sendMessage(String message, String callee, int accountId) throws RemoteException;

	abstract class Stub extends Binder implements ISipService {
		private static final String DESCRIPTOR = "com.selnevex.api.ISipService";

		public Stub() {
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
