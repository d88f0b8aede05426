/* Stand-in (web platform): stores the login policies. */
package com.elvevik.api.auth;

public interface AuthenticationPolicyService {

	/** True when a policy with this resource key exists in the current tenant. */
	boolean hasPolicy(String resourceKey);

	void saveOrUpdate(LoginAuthenticationPolicy policy);

	<P extends LoginAuthenticationPolicy> P getDefaultPolicy(Class<P> type);
}
