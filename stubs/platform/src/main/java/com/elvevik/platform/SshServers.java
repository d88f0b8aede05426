/* Stand-in (platform's SSH server plug-in): an SSH server for each stored SSH interface, on its address and port
 * (the platform.sshBindAddress setting replaces the address), each connection's context made by the interface's
 * factory extension. A server starts when its interface is created, restarts when it is updated and stops when it
 * is deleted or the platform stops. */
package com.elvevik.platform;

import com.elvevik.api.events.ObjectEvent;
import com.elvevik.plugins.sshd.SSHInterface;
import com.elvevik.plugins.sshd.SSHInterfaceFactory;
import com.sshtools.synergy.nio.SshEngine;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class SshServers implements InitializingBean, DisposableBean {

	private static final Logger LOG = LoggerFactory.getLogger(SshServers.class);

	@Autowired
	private Events events;

	@Autowired
	private ApplicationContext context;

	private final Map<String, SshEngine> engines = new ConcurrentHashMap<>();

	@Override
	public void afterPropertiesSet() {
		events.created(SSHInterface.class, event -> start(event.getObject()));
		events.updated(SSHInterface.class, event -> {
			stop(event.getObject());
			start(event.getObject());
		});
		events.deleted(SSHInterface.class, (ObjectEvent<SSHInterface> event) -> stop(event.getObject()));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void start(SSHInterface iface) {
		var factory = (SSHInterfaceFactory) context.getBean(iface.getInterfaceFactory());
		var address = System.getProperty("platform.sshBindAddress", iface.getAddressToBind());
		var engine = new SshEngine();
		engine.setStartupRequiresListeningInterfaces(true);
		try {
			engine.getContext().addListeningInterface(address, iface.getActualPortToBind(),
					(engineContext, channel) -> factory.createContext(engineContext, channel, iface), true);
			if (!engine.startup())
				throw new IOException("Cannot listen on " + address + ":" + iface.getActualPortToBind() + ".", engine.getLastError());
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe);
		}
		engines.put(iface.getUuid(), engine);
		LOG.info("SSH interface {} listening on {}:{}", iface.getName(), address, iface.getActualPortToBind());
	}

	private void stop(SSHInterface iface) {
		var engine = engines.remove(iface.getUuid());
		if (engine != null) {
			engine.shutdownNow(false, 0);
			LOG.info("SSH interface {} stopped", iface.getName());
		}
	}

	@Override
	public void destroy() {
		engines.values().forEach(engine -> engine.shutdownNow(false, 0));
		engines.clear();
	}
}
