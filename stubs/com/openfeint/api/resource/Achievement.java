// Stand-in for the OpenFeint SDK (com.openfeint.api.resource.Achievement): unlock records the
// achievement in OpenFeintInternal and answers on the main thread, as the SDK's replies came.
package com.openfeint.api.resource;

import android.os.Handler;
import android.os.Looper;

import com.openfeint.internal.APICallback;
import com.openfeint.internal.OpenFeintInternal;

public class Achievement {
	public static abstract class UnlockCB extends APICallback {
		public abstract void onSuccess(boolean newUnlock);
	}

	public String resourceID;

	public Achievement(String resourceID) {
		this.resourceID = resourceID;
	}

	public void unlock(final UnlockCB cb) {
		final boolean bNewUnlock = OpenFeintInternal.getInstance().unlockAchievement(resourceID);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				cb.onSuccess(bNewUnlock);
			}
		});
	}
}
