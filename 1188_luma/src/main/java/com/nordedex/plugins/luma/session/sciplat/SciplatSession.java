/*
 * Builds a LumaSession from IdentityInfo's tenant, client and issuer plus the context's email
 * (passed twice) and user id, and keeps the context so its encoded header can be resent.
 */
package com.nordedex.plugins.luma.session.sciplat;

import com.nordedex.plugins.luma.session.LumaSession;
import com.nordedex.plugins.luma.session.ids.IdentityInfo;

public class SciplatSession extends LumaSession {
    public final SciplatContext context;

    public SciplatSession(IdentityInfo identityService, SciplatContext context) {
        super(
            identityService.getTenantId(), identityService.getClientId(), identityService.getIssuerUrl(),
            context.email, context.email, context.userId
        );
        this.context = context;
    }
}
