/*
 * Builds the title and text of the warning for one licence record, which holds the key, then the
 * expiry Calendar at index 1, then the grace days. Whether the licence counts as expired is
 * decided afresh on every call from Licensing.today. shouldBeDisplayed joins the module's
 * suppression setting with Licensing.isExpiringSoon.
 */
package numed.licensing;

import java.util.ArrayList;
import java.util.Calendar;

import lanrilin.PreferencesManager;
import lanrilin.Products;

/**
 * The start-up warning of a licence that expires soon or is in its grace days. It is not shown
 * when the warnings of its module have been suppressed.
 */
public class LicenceMessage {

	private final int productId;
	private final ArrayList<Object> licence;

	LicenceMessage(int productId, ArrayList<Object> licence) {
		this.productId = productId;
		this.licence = licence;
	}

	private boolean isInGracePeriod() {
		// The test is strictly after, so on the expiry day itself the licence still counts as
		// "expiring" and not as expired.
		return Licensing.today().after((Calendar) licence.get(1));
	}

	public String getTitle() {
		return isInGracePeriod() ? "Licence expired" : "Licence expiring";
	}

	public String getMessage() {
		Calendar expiry = (Calendar) licence.get(1);
		String product = "the " + Products.getProductName(productId);
		String message;
		if (isInGracePeriod()) {
			// The last working day is the expiry date plus the grace days. For example, with 21
			// grace days and an expiry three days ago, the message says 18 more day(s).
			Calendar lastDay = Licensing.getLastDay(licence, true);
			message = "Your licence for " + product + " expired on " + Licensing.format(expiry) + ".\nIt keeps working for "
					+ Licensing.daysBetween(Licensing.today(), lastDay) + " more day(s), until " + Licensing.format(lastDay) + ".";
		} else {
			message = "Your licence for " + product + " expires on " + Licensing.format(expiry) + ", in "
					+ Licensing.daysBetween(Licensing.today(), expiry) + " day(s).";
		}
		return message + "\nPlease contact Contoso to renew it.";
	}

	public boolean shouldBeDisplayed() {
		// Suppression is looked up by module shorthand, so suppressing one module hides the
		// warnings of every product in it.
		return !PreferencesManager.areLicenseWarningsSuppressed(Products.getModuleShorthand(productId)) && Licensing.isExpiringSoon(licence);
	}
}
