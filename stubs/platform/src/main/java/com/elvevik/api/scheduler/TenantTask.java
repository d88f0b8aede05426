/* Stand-in (web platform): a scheduled task that runs in the tenant that scheduled it. */
package com.elvevik.api.scheduler;

public interface TenantTask {
}
