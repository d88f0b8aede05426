/* Stand-in (web platform): the platform's beans, Spring MVC with its login check, JSON and /app/content/. */
package com.elvevik.platform;

import com.elvevik.api.app.ApplicationServiceImpl;
import com.elvevik.api.app.AutowiredExtension;
import com.elvevik.api.ui.PageController;
import com.elvevik.api.ui.wizards.WizardController;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@ComponentScan("com.elvevik.platform")
@Import({ ApplicationServiceImpl.class, PageController.class, WizardController.class })
public class PlatformConfiguration implements WebMvcConfigurer {

	@Autowired
	private Access access;

	@Autowired
	private Directory directory;

	/** @AutowiredExtension injects like @Autowired. */
	@Bean
	static AutowiredAnnotationBeanPostProcessor extensionInjector() {
		var processor = new AutowiredAnnotationBeanPostProcessor();
		processor.setAutowiredAnnotationType(AutowiredExtension.class);
		return processor;
	}

	/** Objects carry derived getters and keys that are not read back, so unknown properties are skipped; roles and users are the directory's. */
	@Bean
	ObjectMapper objectMapper() {
		return new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).disable(MapperFeature.USE_GETTERS_AS_SETTERS)
				.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS).registerModule(directory.assignments());
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(access);
	}

	/** The plug-ins' own scripts, styles and images, from content/ on their class path. */
	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		registry.addResourceHandler("/app/content/**").addResourceLocations("classpath:/content/");
	}

	@Override
	public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
		converters.stream().filter(MappingJackson2HttpMessageConverter.class::isInstance)
				.forEach(converter -> ((MappingJackson2HttpMessageConverter) converter).setObjectMapper(objectMapper()));
	}
}
