/* Stand-in (web platform): the licensed edition and the features it enables. */
package com.elvevik.api.tenant;

public interface FeatureEnablementService {

	enum Edition {
		UNLICENSED, FREE, FOUNDATION, PROFESSIONAL, PROFESSIONAL_PLUS, ENTERPRISE, UNLIMITED
	}

	Edition edition();

	boolean isEvaluation();

	boolean isEnabled(String feature);
}
