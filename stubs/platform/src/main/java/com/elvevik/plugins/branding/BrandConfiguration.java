/* Stand-in (platform's branding plug-in): the brand settings. */
package com.elvevik.plugins.branding;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;

/**
 * A singleton stored object that holds the brand logo.
 */
@ObjectDefinition(resourceKey = BrandConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
public class BrandConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = 1L;

	public static final String RESOURCE_KEY = "brandConfiguration";

	/** A data URI; blank for the product's logo. */
	@ObjectField(type = FieldType.TEXT)
	private String logo;

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}
}
