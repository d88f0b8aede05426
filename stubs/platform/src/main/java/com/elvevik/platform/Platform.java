/*
 * Stand-in (web platform): the platform's start, the short example that does the host's part. It reads its
 * settings from system properties, starts an embedded Tomcat with one Spring MVC context, loads the plug-in
 * through a pf4j PluginClassLoader, starts it, hands in the product bean and runs the startup hooks.
 */
package com.elvevik.platform;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.permissions.PermissionService;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.pf4j.ClassLoadingStrategy;
import org.pf4j.DefaultPluginFactory;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginClassLoader;
import org.pf4j.PluginWrapper;
import org.pf4j.PropertiesPluginDescriptorFinder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Settings (system properties): platform.plugin (the plug-in's jar or classes folder first, then its
 * libraries; "dir/*" names every jar in dir), platform.httpPort (8080; 0 picks a free one), platform.data
 * (the data folder), platform.users ("name:password[:admin]", comma separated), platform.vpnModes (the
 * product's VPN modes, the first is the fallback), platform.sshBindAddress (the SSH interfaces' address),
 * nodal.preferredMode (read by the plug-in) and nodal.whatsMyIpUrl (the external-address service; this server's
 * own stand-in unless set), app.version (the plug-in's version unless set).
 */
public final class Platform implements AutoCloseable {

	private static final Logger LOG = LoggerFactory.getLogger(Platform.class);

	private static final String WHATS_MY_IP = "nodal.whatsMyIpUrl";

	private static volatile AnnotationConfigWebApplicationContext current;
	/** The external-address setting as an earlier start in this JVM pointed it at itself. */
	private static String ownWhatsMyIp;

	private final Tomcat tomcat;
	private final AnnotationConfigWebApplicationContext context;
	private final PluginClassLoader loader;

	private Platform(Tomcat tomcat, AnnotationConfigWebApplicationContext context, PluginClassLoader loader) {
		this.tomcat = tomcat;
		this.context = context;
		this.loader = loader;
	}

	public static void main(String[] args) throws Exception {
		System.getProperties().putIfAbsent("java.util.logging.SimpleFormatter.format", "%1$tF %1$tT %4$s %3$s: %5$s%6$s%n");
		var setting = System.getProperty("platform.plugin");
		if (setting == null)
			throw new IllegalArgumentException("Set platform.plugin to the plug-in's jar and its libraries.");
		var path = new ArrayList<Path>();
		for (var entry : setting.split(File.pathSeparator)) {
			if (entry.endsWith("*")) {
				try (var jars = Files.list(Path.of(entry.substring(0, entry.length() - 1)))) {
					jars.filter(jar -> jar.toString().endsWith(".jar")).sorted().forEach(path::add);
				}
			} else
				path.add(Path.of(entry));
		}
		start(path).tomcat.getServer().await();
	}

	/** The running platform's context. */
	public static AnnotationConfigWebApplicationContext context() {
		if (current == null)
			throw new IllegalStateException("The platform is not running.");
		return current;
	}

	public static Path dataFolder() {
		return Path.of(System.getProperty("platform.data", System.getProperty("java.io.tmpdir") + "/nodal-server"));
	}

	/** Starts the platform with the plug-in on the given path (its jar or classes folder first). */
	public static Platform start(List<Path> pluginPath) throws Exception {
		var descriptor = new PropertiesPluginDescriptorFinder().find(pluginPath.get(0));
		/* pf4j's manager of no plug-in folders: the one plug-in is loaded here. */
		var manager = new DefaultPluginManager(List.of());
		var pluginPackage = descriptor.getPluginClass().substring(0, descriptor.getPluginClass().lastIndexOf('.') + 1);
		var loader = new PluginClassLoader(manager, descriptor, Platform.class.getClassLoader(), ClassLoadingStrategy.APD) {
			@Override
			public Class<?> loadClass(String name) throws ClassNotFoundException {
				/* The plug-in's own classes come from its path even when the host's class path holds them too
				 * (in-process tests); everything else is the host's first. */
				if (name.startsWith(pluginPackage)) {
					synchronized (getClassLoadingLock(name)) {
						var loaded = findLoadedClass(name);
						if (loaded != null)
							return loaded;
						try {
							return findClass(name);
						} catch (ClassNotFoundException cnfe) {
						}
					}
				}
				return super.loadClass(name);
			}
		};
		for (var entry : pluginPath)
			loader.addFile(entry.toFile());

		var context = new AnnotationConfigWebApplicationContext();
		context.setClassLoader(loader);
		context.register(PlatformConfiguration.class);
		var product = product(loader);
		context.addBeanFactoryPostProcessor(factory -> factory.registerSingleton("product", product));
		current = context;

		var wrapper = new PluginWrapper(manager, descriptor, pluginPath.get(0), loader);
		wrapper.setPluginFactory(new DefaultPluginFactory());
		LOG.info("Starting plug-in {} {} from {}", descriptor.getPluginId(), descriptor.getVersion(), pluginPath.get(0));
		System.getProperties().putIfAbsent("app.version", descriptor.getVersion());
		wrapper.getPlugin().start();

		var data = dataFolder();
		Files.createDirectories(data);
		var tomcat = new Tomcat();
		tomcat.setBaseDir(data.resolve("tomcat").toString());
		tomcat.setPort(Integer.getInteger("platform.httpPort", 8080));
		var web = tomcat.addContext("", null);
		web.setParentClassLoader(loader);
		Tomcat.addServlet(web, "platform", new DispatcherServlet(context)).setLoadOnStartup(1);
		web.addServletMappingDecoded("/", "platform");
		tomcat.getConnector();
		tomcat.init();
		var port = tomcat.getConnector().getLocalPort();
		if (port < 0) {
			tomcat.destroy();
			throw new IllegalStateException("Cannot listen on HTTP port " + tomcat.getConnector().getPort() + ", see the log.");
		}
		/* The external-address service is this server's own stand-in unless a setting names another. */
		var whatsMyIp = System.getProperty(WHATS_MY_IP);
		if (whatsMyIp == null || whatsMyIp.equals(ownWhatsMyIp))
			System.setProperty(WHATS_MY_IP, ownWhatsMyIp = "http://localhost:" + port + "/app/api/server/whatsMyIP");
		tomcat.start();
		var platform = new Platform(tomcat, context, loader);
		if (!context.isActive()) {
			platform.close();
			throw new IllegalStateException("The application context did not start, see the log.");
		}

		var tenants = context.getBean(TenantService.class);
		try (var system = context.getBean(PermissionService.class).systemContext()) {
			for (var bean : context.getBeansOfType(StartupAware.class).values()) {
				LOG.info("Application startup: {}", bean.getClass().getSimpleName());
				bean.onApplicationStartup();
			}
			for (var tenant : tenants.allObjects()) {
				try (var inTenant = tenants.tenant(tenant)) {
					for (var bean : context.getBeansOfType(TenantAware.class).values()) {
						LOG.info("Initialising tenant {}: {}", tenant.getName(), bean.getClass().getSimpleName());
						bean.initializeTenant(tenant, true);
					}
				}
			}
		}
		LOG.info("The server is up: http://localhost:{}/app/ui/ (data in {})", port, data.toAbsolutePath());
		return platform;
	}

	public int port() {
		return tomcat.getConnector().getLocalPort();
	}

	@Override
	public void close() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		context.close();
		current = null;
		try {
			loader.close();
		} catch (IOException ioe) {
			LOG.warn("Could not close the plug-in's class loader.", ioe);
		}
	}

	/**
	 * The product application's part: a VPNProduct offering the modes of the platform.vpnModes setting. The
	 * interface is the plug-in's, so the product is a proxy made with the plug-in's class loader.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object product(ClassLoader loader) throws ClassNotFoundException {
		var type = loader.loadClass("com.elvevik.plugins.nodal.vpnserver.VPNProduct");
		var modeType = (Class<Enum>) loader.loadClass("com.elvevik.plugins.nodal.vpnserver.VPNConfiguration$VPNMode");
		var modes = new LinkedHashSet<Object>();
		for (var mode : System.getProperty("platform.vpnModes", "ON_PREM,HYBRID,CLOUD").split(","))
			modes.add(Enum.valueOf(modeType, mode.trim()));
		var unmodifiable = Collections.unmodifiableSet(modes);
		return Proxy.newProxyInstance(loader, new Class<?>[] { type }, (proxy, method, args) -> switch (method.getName()) {
			case "getModes" -> unmodifiable;
			case "toString" -> "VPN product " + modes;
			case "hashCode" -> System.identityHashCode(proxy);
			case "equals" -> proxy == args[0];
			default -> InvocationHandler.invokeDefault(proxy, method, args);
		});
	}
}
