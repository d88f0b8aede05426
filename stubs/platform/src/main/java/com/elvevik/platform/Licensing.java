/* Stand-in (platform's licensing plug-in): the unpaid state. Edition FREE, not evaluating, no licensee, not
 * licensed per tenant; the features of the FREE group are enabled, nothing more. */
package com.elvevik.platform;

import com.elvevik.api.tenant.FeatureEnablementService;
import com.elvevik.plugins.features.LicenseConfigurationService;
import com.elvevik.plugins.features.SeatService;
import com.elvevik.api.user.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class Licensing implements FeatureEnablementService, LicenseConfigurationService, SeatService {

	@Autowired
	private Catalog catalog;

	@Override
	public Edition edition() {
		return Edition.FREE;
	}

	@Override
	public boolean isEvaluation() {
		return false;
	}

	@Override
	public boolean isEnabled(String feature) {
		return catalog.freeFeatures().contains(feature);
	}

	@Override
	public boolean isLicensedPerTenant() {
		return false;
	}

	@Override
	public String getLicensee() {
		return null;
	}

	/** Without a licence there is no seat count to run out of. */
	@Override
	public void aquireSeat(User user) {
	}
}
