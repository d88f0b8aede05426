/*
 * A persisted entity with a UUID id that holds four free-text script bodies, preUp, postUp,
 * preDown and postDown, for one target operating system. The annotations let the platform's
 * generic forms create records but not delete them, show targetOs as the default table column, and
 * split the fields across two views weighted 0 and 100.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.TableView;

@ObjectDefinition(resourceKey = Script.RESOURCE_KEY,
	type = ObjectType.OBJECT,
	creatable = true,
	deletable = false
)
@ObjectViews(value= {
	@ObjectViewDefinition(value = Script.UP_VIEW, weight = 0),
	@ObjectViewDefinition(value = Script.DOWN_VIEW, weight = 100)
})
@TableView(defaultColumns = "targetOs")
public class Script extends AbstractUUIDEntity {
	

	private static final long serialVersionUID = 2627591573083293407L;
	
	// Returned by getResourceKey and named in the ObjectDefinition annotation; the views are
	// referred to by UP_VIEW and DOWN_VIEW.
	public final static String RESOURCE_KEY = "script";
	public final static String UP_VIEW = "upView";
	public final static String DOWN_VIEW = "downView";
	

	// Defaults to WINDOWS; readOnly keeps the form from editing it, which leaves setTargetOs as
	// the way to change it.
	@ObjectField(type = FieldType.ENUM, readOnly = true)
	private OperatingSystem targetOs = OperatingSystem.WINDOWS;
	
	// UP_VIEW groups preUp and postUp, and DOWN_VIEW groups the two down fields.
	@ObjectField(type = FieldType.TEXT_AREA, view = UP_VIEW)
	private String preUp;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = UP_VIEW)
	private String postUp;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = DOWN_VIEW)
	private String preDown;
	
	@ObjectField(type = FieldType.TEXT_AREA, view = DOWN_VIEW)
	private String postDown;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public OperatingSystem getTargetOs() {
		return targetOs;
	}

	public void setTargetOs(OperatingSystem targetOs) {
		this.targetOs = targetOs;
	}

	public String getPreUp() {
		return preUp;
	}

	public void setPreUp(String preUp) {
		this.preUp = preUp;
	}

	public String getPreDown() {
		return preDown;
	}

	public void setPreDown(String preDown) {
		this.preDown = preDown;
	}

	public String getPostUp() {
		return postUp;
	}

	public void setPostUp(String postUp) {
		this.postUp = postUp;
	}

	public String getPostDown() {
		return postDown;
	}

	public void setPostDown(String postDown) {
		this.postDown = postDown;
	}

	
}
