// Stand-in for the app store's in-app billing (a billing service is not rebuilt here): no
// purchase is ever charged, so every purchase answers "not paid". Only a test's own call to
// answerPaidOnce() makes the next answer a paid one.
package billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class StoreBilling {

	public interface PurchaseListener {
		void onPurchaseFinished(String sku, boolean paid);
	}

	private static boolean paidOnce;

	private StoreBilling() {
	}

	/** For tests only: the next purchase answers paid. */
	public static synchronized void answerPaidOnce() {
		paidOnce = true;
	}

	/** Asks the store to buy the item; the answer comes on the main thread. */
	public static void purchase(Activity activity, final String sku, final PurchaseListener listener) {
		final boolean paid;
		synchronized (StoreBilling.class) {
			paid = paidOnce;
			paidOnce = false;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(sku, paid);
			}
		});
	}
}
