/*
 * Client type whose devices expire, either at a set time of day or after a fixed duration from
 * device creation. The expire choice decides which of the time, duration and unit fields the form
 * shows, and getExpiryTime reads the same choice to compute the instant. preferOAuth only reorders
 * the two allowed authentication methods.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.templates.ObjectDynamicFields;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

@ObjectDefinition(resourceKey = TimedNetworkClient.RESOURCE_KEY, bundle = "networkClients")
@ObjectViewDefinition(value = TimedNetworkClient.EXPIRY_VIEW, weight = 0)
@ObjectDynamicFields({
	// Form fields shown only while expire holds the named value: time for TIME_OF_DAY, duration
	// and unit for DURATION.
	@ObjectDynamicField(field = "time", dependsOn = "expire", dependsValue = "TIME_OF_DAY"),
	@ObjectDynamicField(field = "duration", dependsOn = "expire", dependsValue = "DURATION"),
	@ObjectDynamicField(field = "unit", dependsOn = "expire", dependsValue = "DURATION")
})
public final class TimedNetworkClient extends NetworkClient {

    private static final long serialVersionUID = 5905082597228362004L;

	public final static String RESOURCE_KEY = "timedClient";

	public final static String EXPIRY_VIEW = "expiryView";

	@ObjectField(type = FieldType.ENUM, defaultValue = "TIME_OF_DAY", view = EXPIRY_VIEW, renderer = FieldRenderer.RADIO_BUTTON)
	private Expire expire = Expire.TIME_OF_DAY;

	// Expected as HH:mm in 24-hour form; getExpiryTime splits on the colon.
	@ObjectField(type = FieldType.TIME, defaultValue = "00:00", view = EXPIRY_VIEW)
    @Validators({@Validator(type = ValidationType.TIME_24), @Validator(type = ValidationType.REQUIRED)})
	private String time = "00:00";

	@ObjectField(type = FieldType.INTEGER, defaultValue = "24", view = EXPIRY_VIEW)
    @Validator(type = ValidationType.REQUIRED)
	private int duration = 24;

	// The form offers only DAYS, HOURS and MINUTES even though TimeUnit has finer units.
	@ObjectField(type = FieldType.ENUM, defaultValue = "HOURS", meta = "include=DAYS:HOURS:MINUTES", view = EXPIRY_VIEW)
	private TimeUnit unit = TimeUnit.HOURS;
	
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = VIEW_ADVANCED, weight = 9000)
	private boolean preferOAuth;

    public TimedNetworkClient() {
    }

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Expire getExpire() {
		return expire;
	}

	public void setExpire(Expire expire) {
		this.expire = expire;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	public void setUnit(TimeUnit unit) {
		this.unit = unit;
	}

	@Override
	public Instant getExpiryTime(NetworkDevice device, Instant lastHandshake) {
		switch(expire) {
		case DURATION:
			// Counts from device creation, not from the last handshake; for example 24 HOURS on a
			// device created at 10:00 expires at 10:00 the next day.
			return device.getCreated().toInstant().plus(
				unit.toChronoUnit().getDuration().multipliedBy(duration)
			);
		case TIME_OF_DAY:
			String[] timeArr = time.split(":");
			if(timeArr.length > 1) {
				// Uses the default time zone of the JVM, so the same time string gives different
				// instants on servers in different zones.
				Calendar cal = Calendar.getInstance();
				cal.setTime(device.getCreated());
				cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeArr[0]));
				cal.set(Calendar.MINUTE, Integer.parseInt(timeArr[1]));
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				// If the chosen time already passed on the creation day, the expiry rolls to the
				// next day; time 00:00 with creation at 14:30 gives the following midnight.
				// Creation at exactly 00:00:00.000 is not earlier, so expiry then equals creation.
				if(cal.getTimeInMillis() < device.getCreated().getTime()) {
					cal.add(Calendar.DAY_OF_YEAR, 1);
				}
				return cal.toInstant();
			}
			// Reached when the time has no colon; non-numeric parts fail earlier in
			// Integer.parseInt with NumberFormatException.
			throw new IllegalArgumentException("Invalid duration " + time);
		default:
			throw new UnsupportedOperationException();
		}

	}

	@Override
	public Longevity getLongevity() {
		return Longevity.TIMED;
	}

	@Override
	public List<AuthMethod> getAuthMethods() {
		// Both methods are always offered; the flag only decides which one comes first in the
		// list.
		if(preferOAuth) {
			return Arrays.asList(AuthMethod.DEVICE_TOKEN, AuthMethod.EMBEDDED_BROWSER);
		} else {
			return Arrays.asList(AuthMethod.EMBEDDED_BROWSER, AuthMethod.DEVICE_TOKEN);
		}
	}
	
	@Override
	public NetworkDeviceType getType() {
		return NetworkDeviceType.NodalClient;
	}

	public boolean isPreferOAuth() {
		return preferOAuth;
	}

	public void setPreferOAuth(boolean preferOAuth) {
		this.preferOAuth = preferOAuth;
	}
}
