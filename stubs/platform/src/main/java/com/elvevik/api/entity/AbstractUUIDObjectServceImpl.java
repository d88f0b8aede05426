/* Stand-in (web platform): the base of an object type's service over the tenant's object store. */
package com.elvevik.api.entity;

import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;

import java.util.ArrayList;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractUUIDObjectServceImpl<T extends AbstractUUIDEntity> implements AbstractUUIDObjectService<T> {

	@Autowired
	protected TenantAwareObjectDatabase<T> objectDatabase;

	@Autowired
	protected PermissionService permissionService;

	@Autowired
	private TenantService tenants;

	protected abstract Class<T> getResourceClass();

	/** Fills in a new object's defaults. */
	protected void setupDefaults(T object) {
	}

	/** The host's part when it makes a new object. */
	public void newObject(T object) {
		setupDefaults(object);
	}

	/** Checks and completes an object before it is stored; throws to refuse it. */
	protected void beforeSave(T object) {
	}

	@Override
	public T getObjectByUUID(String uuid) {
		return objectDatabase.get(uuid, getResourceClass());
	}

	@Override
	public Iterable<T> allObjects() {
		return objectDatabase.list(getResourceClass());
	}

	@Override
	public Stream<T> streamAll() {
		return StreamSupport.stream(allObjects().spliterator(), false);
	}

	@Override
	public long countTable() {
		return objectDatabase.count(getResourceClass());
	}

	@Override
	public String saveOrUpdate(T object) {
		beforeSave(object);
		objectDatabase.saveOrUpdate(object);
		return object.getUuid();
	}

	@Override
	public void deleteObject(T object) {
		objectDatabase.delete(object);
	}

	@Override
	public void deleteAll() {
		var all = new ArrayList<T>();
		allObjects().forEach(all::add);
		all.forEach(this::deleteObject);
	}

	protected Tenant getCurrentTenant() {
		return tenants.getCurrentTenant();
	}

	protected User getCurrentUser() {
		return permissionService.getCurrentUser();
	}
}
