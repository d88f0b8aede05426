/*
 * Login policy type for VPN sign-in, stored globally and handled by AuthenticationPolicyService.
 * It adds two password factor flags and reports that it is a login policy and that a session is
 * required.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.auth.AuthenticationPolicyService;
import com.elvevik.api.auth.LoginAuthenticationPolicy;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;

/**
 * Represents the VPN Authentication policy.
 */
@ObjectDefinition(
        bundle = VPNAuthenticationPolicy.RESOURCE_KEY,
        resourceKey = VPNAuthenticationPolicy.RESOURCE_KEY,
        scope = ObjectScope.GLOBAL,
        defaultColumn = "name"
)
@ObjectServiceBean(bean = AuthenticationPolicyService.class)
@GenerateEventTemplates(VPNAuthenticationPolicy.RESOURCE_KEY)
public class VPNAuthenticationPolicy extends LoginAuthenticationPolicy {

    /**
     * Shared as bundle and resource key, so field labels and generated event templates come from
     * the same key.
     */
    public static final String RESOURCE_KEY = "vPNAuthenticationPolicy";

    @Override
    public String getResourceKey() {
        return RESOURCE_KEY;
    }


    /**
     * Both flags start as TRUE in Java and in the form default, and their labels come from the
     * authenticationPolicy bundle.
     */
    @ObjectField(type = FieldType.BOOL, defaultValue = "true", view = "factors", bundle = "authenticationPolicy")
    Boolean passwordOnFirstPage = Boolean.TRUE;

    @ObjectField(type = FieldType.BOOL, defaultValue = "true", view = "factors", bundle = "authenticationPolicy")
    Boolean passwordRequired = Boolean.TRUE;


    public Boolean getPasswordOnFirstPage() {
        return passwordOnFirstPage;
    }

    public void setPasswordOnFirstPage(Boolean passwordOnFirstPage) {
        this.passwordOnFirstPage = passwordOnFirstPage;
    }

    /**
     * Always true, so every login under this policy runs with a session.
     */
    @Override
    public boolean isSessionRequired() {
        return true;
    }

    public Boolean getPasswordRequired() {
        return passwordRequired;
    }

    /**
     * Accepts a primitive, so the field can only become null through direct assignment within the
     * package.
     */
    public void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    @Override
    public boolean isLoginPolicy() {
        return true;
    }
}
