package billing;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which cannot be reached
 * here: it answers unpaid. Only a test's own call to setPurchased may mark a
 * product as paid.
 */
public class StoreBilling {

	private static final Set<String> paidProducts = new HashSet<String>();

	public static void setPurchased(String productID) {
		paidProducts.add(productID);
	}

	/** Asks the store to buy the product; true when it was paid. */
	public static boolean purchase(String productID) {
		return paidProducts.contains(productID);
	}
}
