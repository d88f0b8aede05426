/*
 * Stand-in (web platform): the wizard runner. /app/ui/wizards/<resource key> (administrators) shows the wizard's
 * sections that are not hidden, in weight order, each from the template of its section (or of the class it names).
 * A template's form with jad:resourceKey gets an input per shown @ObjectField of that type; posting the step binds
 * the parameters to the state's object of the type by field name (a blank number binds as 0), checks the posted
 * values with the field's validators and then the section's onValidate. After the last section comes the review
 * (each section's processReview), and finishing runs finish(state) and shows the complete page. A run's state
 * lives in the HTTP session until it finishes or is dropped (?reset, or the session ends).
 */
package com.elvevik.api.ui.wizards;

import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.i18n.I18nService;
import com.elvevik.api.permissions.AuthenticatedContext;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.repository.NamedDocument;
import com.elvevik.api.repository.UUIDEntity;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;
import com.elvevik.api.templates.ObjectDynamicField;
import com.elvevik.api.templates.ObjectDynamicFields;
import com.elvevik.api.ui.PageController;
import com.elvevik.platform.Catalog;
import com.elvevik.platform.Errors;
import com.elvevik.platform.ObjectStore;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionBindingEvent;
import jakarta.servlet.http.HttpSessionBindingListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Controller;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class WizardController {

	private static final Logger LOG = LoggerFactory.getLogger(WizardController.class);

	/** One run of a wizard: its sections, the step shown, the objects the steps bound and the parameters. */
	static final class State implements WizardState, HttpSessionBindingListener {

		private final List<WizardSection> sections;
		private final Map<String, Object> objects = new HashMap<>();
		private final Map<WizardSection, String> bound = new IdentityHashMap<>();
		private final Map<String, Object> parameters = new HashMap<>();
		private final List<Consumer<WizardState>> listeners = new ArrayList<>();
		private int step;

		State(List<WizardSection> sections) {
			this.sections = sections;
		}

		@Override
		public <T> T getObject(Class<T> type) {
			return type.cast(objects.get(type.getName()));
		}

		@Override
		public <T> Optional<T> getObjectOr(Class<T> type) {
			return Optional.ofNullable(getObject(type));
		}

		@Override
		public Object getObject(WizardSection section) {
			return objects.get(bound.get(section));
		}

		/** Kept under its class name; the first object set for a section is the one its form binds. */
		@Override
		public void setObject(WizardSection section, UUIDEntity object) {
			objects.put(object.getClass().getName(), object);
			bound.putIfAbsent(section, object.getClass().getName());
		}

		@Override
		public void removeObject(String className) {
			objects.remove(className);
		}

		@Override
		public Object getParameter(String name) {
			return parameters.get(name);
		}

		@Override
		public void setParameter(String name, Object value) {
			parameters.put(name, value);
		}

		@Override
		public void removeParameter(String name) {
			parameters.remove(name);
		}

		@Override
		public void onDestroyed(Consumer<WizardState> listener) {
			listeners.add(listener);
		}

		@Override
		public void valueUnbound(HttpSessionBindingEvent event) {
			for (var listener : listeners) {
				try {
					listener.accept(this);
				} catch (RuntimeException re) {
					LOG.warn("A wizard's clean-up failed: {}", re.getMessage());
				}
			}
		}

		/** The section's object of the type: the one the state holds, else a new one with its defaults. */
		private Object object(WizardSection section, Class<?> type) {
			var object = objects.get(type.getName());
			if (object == null)
				setObject(section, (UUIDEntity) (object = ObjectStore.withDefaults(type)));
			else
				bound.putIfAbsent(section, type.getName());
			return object;
		}
	}

	@Autowired
	private ApplicationContext context;

	@Autowired
	private PermissionService permissions;

	@Autowired
	private PageController pages;

	@Autowired
	private Catalog catalog;

	@Autowired
	private I18nService i18n;

	@SuppressWarnings("rawtypes")
	@Autowired
	private ObjectStore store;

	@RequestMapping(value = "/app/ui/wizards/{resourceKey}", method = { RequestMethod.GET, RequestMethod.POST })
	@AuthenticatedContext(user = true)
	public void wizard(@PathVariable("resourceKey") String resourceKey, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		permissions.assertAdministrator();
		var wizard = context.getBeansOfType(AbstractWizard.class).values().stream().filter(w -> w.getResourceKey().equals(resourceKey))
				.findFirst().orElseThrow(() -> new ObjectNotFoundException("No wizard " + resourceKey));
		var session = request.getSession();
		var attribute = State.class.getName() + "." + resourceKey;
		if (request.getParameter("reset") != null)
			session.removeAttribute(attribute);
		var state = (State) session.getAttribute(attribute);
		if (state == null) {
			state = new State(sections(wizard));
			wizard.onGenerateState(state);
			session.setAttribute(attribute, state);
		}
		String error = null;
		if (request.getMethod().equals("POST") && String.valueOf(state.step).equals(request.getParameter("step"))) {
			try {
				if ("back".equals(request.getParameter("action")))
					state.step = Math.max(0, state.step - 1);
				else if (state.step < state.sections.size()) {
					validate(state.sections.get(state.step), state, request);
					state.step++;
				} else {
					wizard.finish(state);
					session.removeAttribute(attribute);
					pages.show(wizard.getCompletePage(), request, response);
					return;
				}
			} catch (RuntimeException re) {
				error = Errors.message(i18n, re, request.getLocale());
				LOG.info("Wizard {} refused step {}: {}", resourceKey, state.step, error);
			}
		}

		Document document;
		if (state.step < state.sections.size())
			document = step(state.sections.get(state.step), state);
		else {
			document = Document.createShell("");
			document.head().appendElement("title").text("Review");
			document.body().appendElement("main").appendElement("h1").text("Review");
			for (var section : state.sections)
				section.processReview(document, state);
		}
		var main = Optional.ofNullable(document.selectFirst("main")).orElse(document.body());
		if (error != null)
			main.prependElement("div").addClass("alert").addClass("alert-danger").attr("id", "wizardError").text(error);
		var form = Optional.ofNullable(main.selectFirst("form")).orElseGet(() -> main.appendElement("form"));
		form.attr("method", "post").attr("action", "/app/ui/wizards/" + resourceKey);
		form.appendElement("input").attr("type", "hidden").attr("name", "step").attr("value", String.valueOf(state.step));
		form.appendElement("button").attr("name", "action").attr("value", "next").text(state.step < state.sections.size() ? "Next" : "Finish");
		if (state.step > 0)
			form.appendElement("button").attr("name", "action").attr("value", "back").text("Back");
		pages.send(document, request, response);
	}

	/** The start section, the default ones and the beans of the section type, in weight order, hidden ones left out. */
	private List<WizardSection> sections(AbstractWizard wizard) {
		var sections = new ArrayList<WizardSection>();
		sections.add(wizard.getStartSection());
		sections.addAll(wizard.getDefaultSections());
		sections.addAll(context.getBeansOfType(wizard.getSectionClass()).values());
		sections.removeIf(WizardSection::isHidden);
		sections.sort(Comparator.comparingInt(s -> s instanceof DefaultWizardSection d ? d.getWeight() : 0));
		return sections;
	}

	private Document step(WizardSection section, State state) throws IOException {
		var type = section instanceof DefaultWizardSection d && d.getResource() != null ? load(d.getResource()) : section.getClass();
		var document = PageController.template(type, null);
		if (!document.child(0).hasAttr("jad:bundle") && section instanceof DefaultWizardSection d)
			document.child(0).attr("jad:bundle", d.getBundle());
		section.beforeProcess(document, state);
		var form = document.selectFirst("form[jad:resourceKey]");
		if (form != null)
			fields(form, state.object(section, type(form)));
		section.afterProcess(document, state);
		return document;
	}

	/** A labelled input per shown field; a choice of values (an enum, yes or no, the stored objects referenced) is a select (a drop-down menu's id ends in "Dropdown"). */
	public void fields(Element form, Object object) {
		var fields = form.appendElement("div").attr("jad:bundle", Catalog.bundle(object.getClass()));
		ReflectionUtils.doWithFields(object.getClass(), f -> {
			var field = f.getAnnotation(ObjectField.class);
			if (field.hidden() || field.readOnly())
				return;
			ReflectionUtils.makeAccessible(f);
			var name = f.getName();
			var value = f.get(object);
			var row = fields.appendElement("p");
			row.appendElement("label").attr("for", name).attr("jad:i18n", name + ".label");
			var options = new ArrayList<String[]>();
			switch (field.type()) {
			case ENUM -> Arrays.stream(f.getType().getEnumConstants()).forEach(c -> options.add(new String[] { ((Enum<?>) c).name(), c.toString() }));
			case BOOL -> options.addAll(List.of(new String[] { "true", "Yes" }, new String[] { "false", "No" }));
			case OBJECT_REFERENCE -> {
				options.add(new String[] { "", "" });
				store.all(catalog.type(field.references()).orElseThrow())
						.forEach(o -> options.add(new String[] { ((UUIDEntity) o).getUuid(), ((NamedDocument) o).getName() }));
			}
			default -> {
			}
			}
			if (!options.isEmpty()) {
				var selected = value instanceof UUIDEntity entity ? entity.getUuid() : value instanceof Enum<?> e ? e.name() : String.valueOf(value);
				var select = row.appendElement("select").attr("id", name + (field.renderer() == FieldRenderer.DROPDOWN_MENU ? "Dropdown" : "")).attr("name", name);
				for (var option : options) {
					var element = select.appendElement("option").attr("value", option[0]).text(option[1]);
					if (option[0].equals(selected))
						element.attr("selected", "");
				}
			} else if (field.type() == FieldType.TEXT_AREA)
				row.appendElement("textarea").attr("id", name).attr("name", name).text(text(value));
			else
				row.appendElement("input").attr("type", field.type() == FieldType.PASSWORD ? "password" : "text").attr("id", name)
						.attr("name", name).val(text(value));
		}, f -> f.isAnnotationPresent(ObjectField.class));
	}

	/** Binds the posted fields of the object the step's form showed, checks their values, then lets the section check it. */
	private void validate(WizardSection section, State state, HttpServletRequest request) {
		var object = state.getObject(section);
		if (object != null)
			bind(object, request);
		if (section instanceof DefaultWizardSection d)
			d.onValidate((UUIDEntity) object, state);
	}

	/** Binds the posted fields to the object and checks their values. */
	public void bind(Object object, HttpServletRequest request) {
		var accessor = PropertyAccessorFactory.forDirectFieldAccess(object);
		var posted = new HashMap<String, String>();
		ReflectionUtils.doWithFields(object.getClass(), f -> {
			var field = f.getAnnotation(ObjectField.class);
			var param = request.getParameter(f.getName());
			if (param == null || field.hidden() || field.readOnly())
				return;
			Object value = param;
			if (field.type() == FieldType.INTEGER || field.type() == FieldType.LONG)
				value = param.isBlank() ? "0" : param.strip();
			else if (field.type() == FieldType.OBJECT_REFERENCE)
				value = param.isBlank() ? null : store.get(param, catalog.type(field.references()).orElseThrow());
			else if (Collection.class.isAssignableFrom(f.getType()))
				value = new ArrayList<>(items(param));
			try {
				accessor.setPropertyValue(f.getName(), value);
			} catch (BeansException be) {
				throw new IllegalArgumentException(invalid(object, f.getName(), param, request.getLocale()));
			}
			posted.put(f.getName(), param);
		}, f -> f.isAnnotationPresent(ObjectField.class));
		check(object, posted, request.getLocale());
	}

	/** Checks the given values of the object's fields (a collection's each item) with their validators. */
	public void check(Object object, Map<String, String> posted, Locale locale) {
		var accessor = PropertyAccessorFactory.forDirectFieldAccess(object);
		var dynamic = object.getClass().getAnnotation(ObjectDynamicFields.class);
		ReflectionUtils.doWithFields(object.getClass(), f -> {
			var param = posted.get(f.getName());
			if (param == null || dynamic != null && Arrays.stream(dynamic.value()).anyMatch(x -> x.field().equals(f.getName()) && !shown(x, accessor.getPropertyValue(x.dependsOn()))))
				return;
			var checks = new ArrayList<Validator>();
			Optional.ofNullable(f.getAnnotation(Validator.class)).ifPresent(checks::add);
			Optional.ofNullable(f.getAnnotation(Validators.class)).ifPresent(v -> checks.addAll(Arrays.asList(v.value())));
			var formats = checks.stream().filter(v -> v.type() != ValidationType.REQUIRED && v.type() != ValidationType.EMPTY).toList();
			var items = Collection.class.isAssignableFrom(f.getType()) ? items(param) : List.of(param.strip());
			var valid = param.isBlank() ? checks.stream().noneMatch(v -> v.type() == ValidationType.REQUIRED)
					: formats.isEmpty() || items.stream().allMatch(item -> formats.stream().anyMatch(v -> valid(v, item)));
			if (!valid)
				throw new IllegalArgumentException(invalid(object, f.getName(), param, locale));
		}, f -> f.isAnnotationPresent(ObjectField.class));
	}

	/** A list's items as a form gives them: split at commas and new lines. */
	private static List<String> items(String param) {
		return Arrays.stream(param.split("[,\\n]")).map(String::strip).filter(s -> !s.isEmpty()).toList();
	}

	/** "!V" shows the field for any value but V. */
	private static boolean shown(ObjectDynamicField dynamic, Object value) {
		var text = value instanceof Enum<?> e ? e.name() : String.valueOf(value);
		return dynamic.dependsValue().startsWith("!") ? !text.equals(dynamic.dependsValue().substring(1)) : text.equals(dynamic.dependsValue());
	}

	/** A non-blank value passes a check of its form. */
	static boolean valid(Validator validator, String value) {
		return switch (validator.type()) {
		case REQUIRED -> true;
		case EMPTY -> false;
		case RANGE -> {
			var bounds = validator.value().split("-");
			yield value.matches("-?\\d{1,18}") && Long.parseLong(value) >= Long.parseLong(bounds[0]) && Long.parseLong(value) <= Long.parseLong(bounds[1]);
		}
		case PORT -> value.matches("\\d{1,5}") && Integer.parseInt(value) > 0 && Integer.parseInt(value) < 65536;
		case IPV4 -> ipv4(value);
		case IPV6 -> ipv6(value);
		case HOSTNAME -> value.length() < 254 && value.matches("(?i)[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*");
		case CIDR_V4 -> value.matches(".+/\\d{1,2}") && ipv4(value.substring(0, value.indexOf('/'))) && Integer.parseInt(value.substring(value.indexOf('/') + 1)) <= 32;
		case CIDR_V6 -> value.matches(".+/\\d{1,3}") && ipv6(value.substring(0, value.indexOf('/'))) && Integer.parseInt(value.substring(value.indexOf('/') + 1)) <= 128;
		case TIME_24 -> value.matches("([01]?\\d|2[0-3]):[0-5]\\d");
		};
	}

	private static boolean ipv4(String value) {
		return value.matches("(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}");
	}

	/** Only a literal is given to InetAddress, so no name is looked up. */
	private static boolean ipv6(String value) {
		try {
			return value.contains(":") && value.matches("[0-9a-fA-F:.]+") && InetAddress.getByName(value).getAddress().length == 16;
		} catch (UnknownHostException uhe) {
			return false;
		}
	}

	private String invalid(Object object, String field, String value, Locale locale) {
		return i18n.format(Catalog.bundle(object.getClass()), locale, field + ".label") + ": '" + value + "' is not valid.";
	}

	private Class<?> type(Element form) {
		var key = form.attr("jad:resourceKey");
		return catalog.type(key).orElseThrow(() -> new IllegalStateException("No object type " + key));
	}

	private static String text(Object value) {
		return value == null ? "" : value instanceof Collection<?> c ? String.join(",", c.stream().map(String::valueOf).toList()) : String.valueOf(value);
	}

	private Class<?> load(String name) {
		try {
			return Class.forName(name, false, context.getClassLoader());
		} catch (ClassNotFoundException cnfe) {
			throw new IllegalStateException("No class " + name + " for the template of a wizard section.", cnfe);
		}
	}
}
