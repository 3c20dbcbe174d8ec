/*
 * Answers sign-in and purchase questions by reading the current and local profiles through the
 * Mobile Library and the product discriminators through the app's content provider. The methods
 * share no state beyond the injected services.
 */
package com.nordenia.stencil.lib.core.authenticator;

import android.content.Context;
import android.database.Cursor;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.PurchaseService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AuthenticatorServiceImpl implements AuthenticatorService {

	@Inject
	private Context context;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private PurchaseService purchaseService;

	@Override
	public boolean validatePurchaseExpiration() {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			// With nobody signed in, the purchase service is asked about a null subscriber.
			return purchaseService.isPurchaseExpired(profile == null ? null : profile.subscriberId);
		} catch (LeapException e) {
			// A failure to read the profile counts as expired, so the user is warned rather than
			// let through.
			return true;
		}
	}

	@Override
	public List<String> localUsers() throws LeapException {
		List<String> users = new ArrayList<String>();
		for (SubscriberInfoVO subscriber : mobileLibraryManager.getProfileService().localProfileEmailList()) {
			// Profiles with an anonymous id are left out, so only signed-in emails are listed.
			if (subscriber.anonymousId == null) {
				users.add(subscriber.email);
			}
		}
		return users;
	}

	@Override
	public String getDiscriminators(String catalogId) {
		// A linked set drops repeats and keeps first-seen order: rows "A|B" and "B|C" give
		// "A|B|C".
		Set<String> buyerTypes = new LinkedHashSet<String>();
		Cursor cursor = context.getContentResolver().query(new StencilContentUri(context).getProductDiscriminatorUri(),
				new String[] { "discriminator" }, "catalogId=? AND discriminator IS NOT NULL", new String[] { catalogId }, null);
		while (cursor.moveToNext()) {
			for (String buyerType : cursor.getString(0).split("[|]")) {
				buyerTypes.add(buyerType);
			}
		}
		cursor.close();
		StringBuilder joined = new StringBuilder();
		for (String buyerType : buyerTypes) {
			joined.append(joined.length() == 0 ? "" : "|").append(buyerType);
		}
		return joined.toString();
	}

	@Override
	public ExtensionVO getExtension(Profile profile, String name) {
		if (profile != null && profile.extensions != null) {
			for (ExtensionVO extension : profile.extensions) {
				// The name must not be null; the first extension with that name wins.
				if (name.equals(extension.getName())) {
					return extension;
				}
			}
		}
		return null;
	}
}
