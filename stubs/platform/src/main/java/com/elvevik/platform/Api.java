/* Stand-in (web platform): the plain JSON API. /app/api/objects/<resourceKey> lists, reads, creates, updates and
 * deletes the objects of any @ObjectDefinition type (administrators), through the type's @ObjectServiceBean
 * when that is an object service (a new object gets its defaults; an object it refers to by UUID is the stored one;
 * the fields' validators check the values given); /app/api/menus lists the menu entries the caller sees; and
 * /app/api/server/whatsMyIP is the local stand-in for the outside external-address service. */
package com.elvevik.platform;

import com.elvevik.api.entity.AbstractUUIDObjectServceImpl;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.json.RequestStatusImpl;
import com.elvevik.api.json.ResourceList;
import com.elvevik.api.json.ResourceStatus;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.AbstractUUIDEntity;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.repository.UUIDObjectService;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.ui.menu.ApplicationMenu;
import com.elvevik.api.ui.menu.ApplicationMenuExtender;
import com.elvevik.api.ui.menu.PageMenu;
import com.elvevik.api.ui.wizards.WizardController;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.http.HttpStatus;

@Controller
public class Api {

	/** A menu entry; path is the table page of the entry's type unless the entry names one. */
	public record MenuEntry(String bundle, String i18n, String label, String path, String icon, String parent, int weight) implements ApplicationMenu {
		@Override
		public String getBundle() {
			return bundle;
		}
	}

	@Autowired
	private Catalog catalog;

	@SuppressWarnings("rawtypes")
	@Autowired
	private ObjectStore store;

	@Autowired
	private ObjectMapper mapper;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private PermissionService permissions;

	@Autowired
	private Licensing licensing;

	@Autowired
	private I18nService i18n;

	@Autowired
	private WizardController wizards;

	@Autowired
	private ObjectProvider<ApplicationMenuExtender> menuExtenders;

	@SuppressWarnings("unchecked")
	@GetMapping("/app/api/objects/{resourceKey}")
	@ResponseBody
	@AuthenticatedContext(user = true)
	public Object list(@PathVariable String resourceKey) {
		permissions.assertAdministrator();
		var type = type(resourceKey);
		if (isSingleton(type))
			return new ResourceStatus<>(store.getObject(type));
		return new ResourceList<>(store.all(type));
	}

	@SuppressWarnings("unchecked")
	@GetMapping("/app/api/objects/{resourceKey}/{uuid}")
	@ResponseBody
	@AuthenticatedContext(user = true)
	public ResourceStatus<Object> get(@PathVariable String resourceKey, @PathVariable String uuid) {
		permissions.assertAdministrator();
		return new ResourceStatus<>(store.get(uuid, type(resourceKey)));
	}

	/** A body with the UUID of a stored object updates it, one without creates one; singletons are updated. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@PostMapping("/app/api/objects/{resourceKey}")
	@ResponseBody
	@AuthenticatedContext(user = true)
	public ResourceStatus<Object> save(@PathVariable String resourceKey, @RequestBody String json, Locale locale) throws IOException {
		permissions.assertAdministrator();
		var type = type(resourceKey);
		var node = mapper.readTree(json);
		var uuid = node.path("uuid").asText("");
		var service = service(type);
		var created = !isSingleton(type) && uuid.isEmpty();
		var object = isSingleton(type) ? store.getObject(type) : created ? ObjectStore.withDefaults(type) : store.get(uuid, type);
		if (created && service.orElse(null) instanceof AbstractUUIDObjectServceImpl defaults)
			defaults.newObject((AbstractUUIDEntity) object);
		mapper.readerForUpdating(object).readValue(json);
		/* A referenced object given by its UUID ({"network":{"uuid":...}}) is the stored one. */
		ReflectionUtils.doWithFields(object.getClass(), field -> {
			ReflectionUtils.makeAccessible(field);
			if (field.get(object) instanceof AbstractUUIDEntity referenced && referenced.getUuid() != null)
				field.set(object, store.get(referenced.getUuid(), field.getType()));
		}, field -> AbstractUUIDEntity.class.isAssignableFrom(field.getType()));
		/* The fields' validators check the given values as the forms do: a list's items, a referenced object as given. */
		var values = new HashMap<String, String>();
		node.fields().forEachRemaining(field -> {
			var value = field.getValue();
			var items = new ArrayList<String>();
			value.forEach(item -> items.add(item.asText()));
			values.put(field.getKey(), value.isArray() ? String.join(",", items) : value.isNull() ? "" : value.isValueNode() ? value.asText() : value.toString());
		});
		wizards.check(object, values, locale);
		if (service.isPresent())
			((UUIDObjectService) service.get()).saveOrUpdate((UUIDEntity) object);
		else if (isSingleton(type))
			store.saveObject(object);
		else
			store.save(object);
		return new ResourceStatus<>(object);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@DeleteMapping("/app/api/objects/{resourceKey}/{uuid}")
	@ResponseBody
	@AuthenticatedContext(user = true)
	public RequestStatusImpl delete(@PathVariable String resourceKey, @PathVariable String uuid) {
		permissions.assertAdministrator();
		var object = store.get(uuid, type(resourceKey));
		var service = service(object.getClass());
		if (service.isPresent())
			((UUIDObjectService) service.get()).deleteObject((UUIDEntity) object);
		else
			store.delete(object);
		return new RequestStatusImpl();
	}

	@GetMapping("/app/api/menus")
	@ResponseBody
	@AuthenticatedContext(user = true)
	public List<MenuEntry> menus(HttpServletRequest request) {
		return menus(request.getLocale());
	}

	@GetMapping("/app/api/server/whatsMyIP")
	@ResponseBody
	public Map<String, String> whatsMyIP(HttpServletRequest request) {
		return Map.of("ip", request.getRemoteAddr());
	}

	/** The entries the current user sees: licensed, permitted, and shown by every extender of the entry. */
	public List<MenuEntry> menus(Locale locale) {
		var entries = new ArrayList<MenuEntry>();
		for (var type : catalog.menus()) {
			var menu = type.getAnnotation(PageMenu.class);
			var definition = type.getAnnotation(ObjectDefinition.class);
			var key = definition == null ? "" : definition.resourceKey();
			var bundle = !menu.bundle().isBlank() ? menu.bundle() : definition == null ? key : Catalog.bundle(type);
			var label = menu.i18n().isBlank() ? key + ".name" : menu.i18n();
			var entry = new MenuEntry(bundle, label, i18n.format(bundle, locale, label), menu.path().isBlank() ? "/app/ui/search/" + key : menu.path(),
					menu.icon(), menu.parent(), menu.weight());
			if ((menu.feature().isBlank() || licensing.isEnabled(menu.feature()))
					&& (menu.withPermission().isBlank() || permissions.isAdministrator())
					&& (menu.withoutPermission().isBlank() || !permissions.isAdministrator())
					&& menuExtenders.stream().filter(x -> x.isExtending(entry)).allMatch(x -> x.isVisible(entry)))
				entries.add(entry);
		}
		entries.sort(Comparator.comparingInt(MenuEntry::weight));
		return entries;
	}

	private Class<?> type(String resourceKey) {
		var type = catalog.type(resourceKey).orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "No object type " + resourceKey));
		var kind = type.getAnnotation(ObjectDefinition.class).type();
		if (kind == ObjectType.OBJECT)
			throw new ResponseStatusException(HttpStatus.NOT_FOUND, resourceKey + " is not stored.");
		return type;
	}

	private static boolean isSingleton(Class<?> type) {
		return type.getAnnotation(ObjectDefinition.class).type() == ObjectType.SINGLETON;
	}

	private Optional<Object> service(Class<?> type) {
		var bean = AnnotationUtils.findAnnotation(type, ObjectServiceBean.class);
		return bean == null ? Optional.empty() : Optional.<Object>of(context.getBean(bean.bean())).filter(UUIDObjectService.class::isInstance);
	}
}
