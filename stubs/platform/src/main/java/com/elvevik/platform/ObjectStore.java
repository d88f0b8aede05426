/* Stand-in (web platform): the object store, in memory, per tenant (objects of GLOBAL types in the system
 * tenant). Like a database it keeps a copy of what is saved and hands out copies; the objects a copy refers to
 * are read as they are stored now. Saving and deleting fire the store's events. */
package com.elvevik.platform;

import com.elvevik.api.db.AssignableObjectDatabase;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.NamedAssignableUUIDEntity;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class ObjectStore<T> implements TenantAwareObjectDatabase<T>, SingletonObjectDatabase<T>, AssignableObjectDatabase<T> {

	/** Stored copies by UUID, and the tenant each belongs to. */
	private final Map<String, Object> objects = new LinkedHashMap<>();
	private final Map<String, String> tenantOf = new HashMap<>();

	@Autowired
	private TenantService tenants;

	@Autowired
	private Events events;

	/** Copies of the stored objects of a type (subtypes too) in its tenant that match all fields. */
	public List<Object> all(Class<?> type, SearchField... fields) {
		var tenant = tenantFor(type);
		List<Object> found;
		synchronized (objects) {
			found = objects.entrySet().stream().filter(e -> tenant.equals(tenantOf.get(e.getKey())) && type.isInstance(e.getValue()))
					.map(Map.Entry::getValue).toList();
		}
		return found.stream().filter(o -> Arrays.stream(fields).allMatch(f -> matches(o, f))).map(this::copy).toList();
	}

	/** Stores a copy of the object (giving a new one its UUID) and fires created, or updating and updated. */
	public void save(Object object) {
		save(object, null);
	}

	/** unstored: what a new object updates (a singleton's defaults), or null to create it. */
	private void save(Object object, Object unstored) {
		var entity = (AbstractUUIDEntity) object;
		Object previous;
		synchronized (objects) {
			previous = entity.getUuid() == null ? null : objects.get(entity.getUuid());
		}
		previous = previous == null ? unstored : copy(previous);
		if (previous != null)
			events.fire(Events.Kind.UPDATING, object, previous);
		if (entity.getUuid() == null)
			entity.setUuid(UUID.randomUUID().toString());
		var stored = emptyCollections(copy(object));
		synchronized (objects) {
			objects.put(entity.getUuid(), stored);
			tenantOf.put(entity.getUuid(), tenantFor(object.getClass()));
		}
		if (previous == null)
			events.fire(Events.Kind.CREATED, object, null);
		else
			events.fire(Events.Kind.UPDATED, object, previous);
	}

	/** A new object of the type with the defaults its fields declare; a collection field without one is empty. */
	public static <X> X withDefaults(Class<X> type) {
		var object = BeanUtils.instantiateClass(type);
		var fields = PropertyAccessorFactory.forDirectFieldAccess(object);
		ReflectionUtils.doWithFields(type, f -> {
			var defaultValue = f.getAnnotation(ObjectField.class).defaultValue();
			if (!defaultValue.isBlank())
				fields.setPropertyValue(f.getName(), defaultValue);
		}, f -> f.isAnnotationPresent(ObjectField.class));
		return emptyCollections(object);
	}

	/** Like a database, a collection field that is null is stored (and read back) as an empty one. */
	private static <X> X emptyCollections(X object) {
		var fields = PropertyAccessorFactory.forDirectFieldAccess(object);
		ReflectionUtils.doWithFields(object.getClass(), f -> fields.setPropertyValue(f.getName(), new ArrayList<>()),
				f -> f.isAnnotationPresent(ObjectField.class) && Collection.class.isAssignableFrom(f.getType()) && fields.getPropertyValue(f.getName()) == null);
		return object;
	}

	/** The value at a bean path ("client.network.name"); null where the path does not lead to one. */
	public static Object value(Object object, String path) {
		try {
			return PropertyAccessorFactory.forBeanPropertyAccess(object).getPropertyValue(path);
		} catch (BeansException be) {
			return null;
		}
	}

	@Override
	public Iterable<T> list(Class<T> type, SearchField... fields) {
		return all(type, fields).stream().map(type::cast).toList();
	}

	@Override
	public T get(Class<T> type, SearchField... fields) {
		return getOr(type, fields).orElseThrow(() -> new ObjectNotFoundException("No " + type.getSimpleName() + " matches " + Arrays.toString(fields)));
	}

	@Override
	public Optional<T> getOr(Class<T> type, SearchField... fields) {
		return all(type, fields).stream().findFirst().map(type::cast);
	}

	@Override
	public T get(String uuid, Class<T> type) {
		return getOr(type, SearchField.eq("uuid", uuid)).orElseThrow(() -> new ObjectNotFoundException("No " + type.getSimpleName() + " " + uuid));
	}

	@Override
	public long count(Class<T> type, SearchField... fields) {
		return all(type, fields).size();
	}

	@Override
	public void saveOrUpdate(T object) {
		save(object);
	}

	@Override
	public void delete(T object) {
		var uuid = ((AbstractUUIDEntity) object).getUuid();
		synchronized (objects) {
			if (uuid == null || objects.remove(uuid) == null)
				throw new ObjectNotFoundException("Not stored: " + object);
			tenantOf.remove(uuid);
		}
		events.fire(Events.Kind.DELETED, object, null);
	}

	@Override
	public T getObject(Class<T> type) {
		return getOr(type).orElseGet(() -> withDefaults(type));
	}

	/** A singleton always exists, so saving it is an update (of its defaults when none is stored yet). */
	@Override
	public void saveObject(T object) {
		var entity = (AbstractUUIDEntity) object;
		if (entity.getUuid() == null)
			all(object.getClass()).stream().findFirst().ifPresent(stored -> entity.setUuid(((AbstractUUIDEntity) stored).getUuid()));
		save(object, withDefaults(object.getClass()));
	}

	@Override
	public Iterable<T> getAssignedObjects(Class<T> type, User user) {
		return all(type).stream().filter(o -> Permissions.isAssigned((NamedAssignableUUIDEntity) o, user)).map(type::cast).toList();
	}

	private String tenantFor(Class<?> type) {
		var definition = AnnotationUtils.findAnnotation(type, ObjectDefinition.class);
		return (definition != null && definition.scope() == ObjectScope.GLOBAL ? tenants.getSystemTenant() : tenants.getCurrentTenant()).getUuid();
	}

	/** "_clz" is the class name; values are equal as objects or as text (an int field and an Integer). */
	private static boolean matches(Object object, SearchField field) {
		var value = field.path().equals("_clz") ? object.getClass().getName() : value(object, field.path());
		var equal = Objects.equals(value, field.value())
				|| (value != null && field.value() != null && value.toString().equals(field.value().toString()));
		return equal != field.negated();
	}

	private Object copy(Object object) {
		try {
			var bytes = new ByteArrayOutputStream();
			try (var out = new ObjectOutputStream(bytes) {
				{
					enableReplaceObject(true);
				}

				@Override
				protected Object replaceObject(Object referenced) {
					if (referenced != object && referenced instanceof AbstractUUIDEntity entity && entity.getUuid() != null) {
						synchronized (objects) {
							return objects.getOrDefault(entity.getUuid(), referenced);
						}
					}
					return referenced;
				}
			}) {
				out.writeObject(object);
			}
			var loader = object.getClass().getClassLoader();
			try (var in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException cnfe) {
						return super.resolveClass(desc);
					}
				}
			}) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Cannot store " + object, e);
		}
	}
}
