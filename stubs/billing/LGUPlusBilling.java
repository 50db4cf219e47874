package billing;

import android.content.Context;

/**
 * Stand-in for the carrier's phone-bill payment library used by the purchase screens
 * (ActivityLGUPlusParchase, ActivityKTOllehPurchase). Nothing is ever charged: a payment answers
 * unpaid unless a test itself calls setPaid(true).
 */
public class LGUPlusBilling {
	private static boolean s_bPaid = false;

	/** Only for tests: whether the next payments answer paid. */
	public static void setPaid(boolean bPaid) {
		s_bPaid = bPaid;
	}

	/** Asks for the payment of nPrice won for the item; true only when it was paid. */
	public static boolean Purchase(Context ctx, String strName, int nPrice, int nItemIDX) {
		return s_bPaid;
	}
}
