/* Stand-in (web platform): the object types, menu entries and licensed features that the platform and its
 * plug-ins declare by annotations, found on the plug-ins' class path. */
package com.elvevik.platform;

import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.ui.menu.PageMenu;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

@Component
public class Catalog implements InitializingBean {

	@Autowired
	private ApplicationContext context;

	private final Map<String, Class<?>> types = new LinkedHashMap<>();
	private final Set<Class<?>> menus = new HashSet<>();
	private final Set<String> freeFeatures = new HashSet<>();

	@Override
	public void afterPropertiesSet() throws Exception {
		var scanner = new ClassPathScanningCandidateComponentProvider(false) {
			@Override
			protected boolean isCandidateComponent(AnnotatedBeanDefinition definition) {
				return definition.getMetadata().isIndependent();
			}
		};
		scanner.setResourceLoader(context);
		scanner.addIncludeFilter(new AnnotationTypeFilter(ObjectDefinition.class));
		scanner.addIncludeFilter(new AnnotationTypeFilter(PageMenu.class));
		scanner.addIncludeFilter(new AnnotationTypeFilter(LicensedFeature.class));
		for (var candidate : scanner.findCandidateComponents("com.elvevik")) {
			var type = ClassUtils.forName(candidate.getBeanClassName(), context.getClassLoader());
			var definition = type.getAnnotation(ObjectDefinition.class);
			if (definition != null)
				types.put(definition.resourceKey(), type);
			if (type.isAnnotationPresent(PageMenu.class))
				menus.add(type);
			var feature = type.getAnnotation(LicensedFeature.class);
			if (feature != null && feature.group() == FeatureGroup.FREE)
				freeFeatures.add(feature.value());
		}
	}

	public Optional<Class<?>> type(String resourceKey) {
		return Optional.ofNullable(types.get(resourceKey));
	}

	/** The message bundle of an object type: the one its definition names, else its resource key. */
	public static String bundle(Class<?> type) {
		var definition = type.getAnnotation(ObjectDefinition.class);
		return definition.bundle().isBlank() ? definition.resourceKey() : definition.bundle();
	}

	public Set<Class<?>> menus() {
		return menus;
	}

	public Set<String> freeFeatures() {
		return freeFeatures;
	}
}
