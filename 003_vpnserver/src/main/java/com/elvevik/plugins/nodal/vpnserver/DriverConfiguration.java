/*
 * Provides two Spring beans: a SystemContext and a PlatformService built on top of it. When the
 * vpn.remote system property is absent, the context runs system commands through a liftlib
 * Elevator, which never reauthorizes, takes its password from vpn.sudo and uses the class path's
 * file URLs as library paths. When vpn.remote is set, only configuration() and queue() work and
 * every other method throws UnsupportedOperationException. platform() calls vpnContext(), creates
 * the platform service from it, switches on IP forwarding if it is off, and logs the DNS entries
 * it finds.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.nodal.core.lib.NativeComponents;
import com.elvevik.nodal.core.lib.PlatformService;
import com.elvevik.nodal.core.lib.SystemConfiguration;
import com.elvevik.nodal.core.lib.SystemContext;
import com.elvevik.nodal.core.lib.VpnAdapter;
import com.sshtools.liftlib.Elevator;
import com.sshtools.liftlib.RPC;
import com.sshtools.liftlib.commands.ElevatableSystemCommands;
import com.sshtools.liftlib.commands.SystemCommands;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DriverConfiguration {

    static Logger LOG = LoggerFactory.getLogger(DriverConfiguration.class);

    @Bean
    public SystemContext vpnContext() {

        var remoteNode = System.getProperty("vpn.remote");
        // Each call creates a new single-thread scheduler, and whichever context is returned hands
        // it out from queue().
        var queue = Executors.newSingleThreadScheduledExecutor();
        if (remoteNode == null) {
            LOG.info("Using local system context");

            // TODO how do we know when this changes?
            var cl = (URLClassLoader)getClass().getClassLoader();
            // The URL list is read once, here, and the runtime path provider below reuses this
            // snapshot each time it runs.
            var urls = Arrays.asList(cl.getURLs());
            var elevator = new Elevator.ElevatorBuilder().
                    withReauthorizationPolicy(Elevator.ReauthorizationPolicy.NEVER).
                    withPasswordString(System.getProperty("vpn.sudo")).
                    withRPC(() -> RPC.get(cl)).
                    withRuntimePathProviders((lp, mp, sp) -> {
                        /* TODO: How to know when this changes */
                        lp.addAll(urls.stream().filter(u -> u.getProtocol().equals("file")).map(u -> {
                            // URI.getPath decodes percent escapes, so a %20 in a jar URL becomes a
                            // real space in the returned path.
                            var upath = URI.create(u.toString()).getPath();
                            if(upath.matches("^/[A-Z]:/.*")) // An URL can be file:/C:/ This means leading / needs to be removed
                                upath = upath.substring(1);
                            // Example: file:/C:/lib/a.jar gives /C:/lib/a.jar, the drive check
                            // strips it to C:/lib/a.jar, and on Windows the result is
                            // C:\lib\a.jar.
                            return upath.replace('/', File.separatorChar);
                        }).toList());
                    }).
                    withDevMode(Boolean.getBoolean("elvevik.development")).
                    build();
            // Commands issued through this object may be run with elevated rights by the elevator
            // configured above.
            var commands = new ElevatableSystemCommands(elevator);
            var nativeComponents = new NativeComponents();
            return new SystemContext() {
                @Override
                public void addScriptEnvironmentVariables(VpnAdapter adapter, Map<String, String> environment) {

                }

                @Override
                public void alert(String mesg, Object... args) {
                    // Arguments fill MessageFormat placeholders such as {0}, and the alert is only
                    // logged at error level.
                    LOG.error("VPN ALERT: " + MessageFormat.format(mesg, args));
                }

                @Override
                public SystemConfiguration configuration() {
                    return SystemConfiguration.defaultConfiguration();
                }

                @Override
                public ScheduledExecutorService queue() {
                    return queue;
                }

                @Override
                public SystemCommands commands() {
                    return commands;
                }

                @Override
                public NativeComponents nativeComponents() {
                    return nativeComponents;
                }

            };
        }
        else {
            LOG.info("Using remote system context");
            // Apart from configuration and queue, this context supports nothing, so callers that
            // need commands, native components or alerts fail immediately.
            return new SystemContext() {
                @Override
                public void addScriptEnvironmentVariables(VpnAdapter adapter, Map<String, String> environment) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public void alert(String mesg, Object... args) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public SystemConfiguration configuration() {
                    return SystemConfiguration.defaultConfiguration();
                }

                @Override
                public ScheduledExecutorService queue() {
                    return queue;
                }

                @Override
                public SystemCommands commands() {
                    throw new UnsupportedOperationException();

                }

                @Override
                public NativeComponents nativeComponents() {
                    throw new UnsupportedOperationException();
                }

            };
        }
    }

    @Bean
    public PlatformService<?> platform() {

        LOG.info("Starting local VPN platform services ...");

        // The context is built by calling vpnContext() directly rather than being received as an
        // injected parameter.
        var ps = PlatformService.create(getClass().getClassLoader(), vpnContext());

        // Make sure IP forwarding is enabled in the OS
        if(!ps.isIpForwardingEnabledOnSystem()) {
            LOG.info("IP forwarding is required, enabling");

            // A failure to enable forwarding is only logged, and startup continues with forwarding
            // left as it was.
            try {
                ps.setIpForwardingEnabledOnSystem(true);
            }
            catch(Exception e) {
                LOG.warn("Failed to setup IP forwarding.", e);
            }
        }

        // A missing DNS provider produces a warning and does not stop platform creation.
        ps.dns().ifPresentOrElse(dns -> {
            LOG.info("  DNS Provider: {}", dns.getClass().getName());
            try {
                // An IOException while listing entries propagates out of platform() as
                // UncheckedIOException, while an UnsupportedOperationException is swallowed, so
                // only the provider class name is logged.
                for(var ent : dns.entries()) {
                    LOG.info("    {} : {} [{}]", ent.iface(), String.join(", ", ent.servers()), String.join(", ", ent.domains()));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (UnsupportedOperationException uoe) {
            }
        }, () -> LOG.warn("No DNS provider found"));
        return ps;
    }
}
