/* Stand-in (web platform): the usage figures logged through UsageService, GET /app/api/usage/all/<key path>/<days>
 * (administrators): every sample of the key path ("vpn,MINUTE,wg0,txbps") of the last days, oldest first, as
 * {"time": ms, "value": n}. The table pages' micro usage charts ask for them. */
package com.elvevik.platform;

import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.PermissionService;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class Usage {

	@Autowired
	private Services services;

	@Autowired
	private PermissionService permissions;

	@GetMapping("/app/api/usage/all/{keys}/{days}")
	@ResponseBody
	@AuthenticatedContext(user = true)
	public List<Map<String, Long>> series(@PathVariable String keys, @PathVariable int days) {
		permissions.assertAdministrator();
		return services.usage(keys, System.currentTimeMillis() - Duration.ofDays(days).toMillis()).stream()
				.map(sample -> Map.of("time", sample[0], "value", sample[1])).toList();
	}
}
