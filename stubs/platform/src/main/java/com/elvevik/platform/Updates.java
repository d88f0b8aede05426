/* Stand-in (platform's update plug-in): the local stand-in of the update feeds that download pages read,
 * /app/updates/<host>/<path> serving the files of <data folder>/updates/<host>/<path>. */
package com.elvevik.platform;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class Updates implements WebMvcConfigurer {

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		var folder = Platform.dataFolder().toAbsolutePath().resolve("updates").toUri().toString();
		registry.addResourceHandler("/app/updates/**").addResourceLocations(folder.endsWith("/") ? folder : folder + "/");
	}
}
