/*
 * Delivers signed commands to a device's agent over a plain TCP socket. send finds the
 * supplemental platform service for the device's node and hands a CommandTask to its queue, so the
 * caller returns before any network work starts. The task builds a payload from the command name,
 * 64 random bytes and the arguments. It then writes that payload with a length prefix, followed by
 * a length-prefixed signature over exactly those bytes. Connection and write failures are only
 * logged, so send itself never reports whether delivery succeeded.
 */
package com.elvevik.plugins.nodal.vpnserver;

import com.elvevik.nodal.core.lib.util.Keys;
import com.elvevik.plugins.nodal.vpnserver.remote.VPNNodeAgentService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClientCommandChannelServiceImpl implements ClientCommandChannelService {

    private static Logger LOG = LoggerFactory.getLogger(ClientCommandChannelServiceImpl.class);

    public enum Command {
        DELETE,
        DISCONNECT,
        UPDATED
    }

    /**
     * Shared by every CommandTask to supply the per-command noise bytes.
     */
    private SecureRandom rnd = new SecureRandom();

    @Autowired
    private VPNNodeAgentService vpnNodeAgentService;

    @Override
    public void send(NetworkDevice device, Command command, String... args) {

       // If no supplemental service exists for the device, the IllegalStateException is thrown
       // here on the caller's thread; otherwise the task runs later on that service's queue.
       vpnNodeAgentService.supplementalFor(
                device
        ).orElseThrow(() -> new IllegalStateException("Cannot find platform service for this device, is the node down?"
        )).getQueue().execute(new CommandTask(device, command, args));
    }

    private class CommandTask implements Runnable {

        private final NetworkDevice device;
        private final Command command;
        private final String[] args;

        CommandTask(NetworkDevice device, Command command, String... args) {
            this.device = device;
            this.command = command;
            this.args = args;
        }

        @Override
        public void run() {
            try(var sck = new Socket(device.getIpAddress(), device.getAgentPort())) {

                /* Build then sign the command */
                var payload = new ByteArrayOutputStream();
                var payloadWtr = new DataOutputStream(payload);
                payloadWtr.writeUTF(command.name());
                // Fresh random bytes make two sends of the same command and arguments produce
                // different payloads to sign.
                var noise = new byte[64];
                rnd.nextBytes(noise);
                payloadWtr.writeShort(noise.length);
                payloadWtr.write(noise);
                payloadWtr.writeShort(args.length);
                // writeUTF throws UTFDataFormatException, an IOException, for a string whose
                // modified UTF-8 form exceeds 65535 bytes; that is caught below and only logged.
                for(var arg : args)
                    payloadWtr.writeUTF(arg);

                var payloadBytes = payload.toByteArray();
                // Wire layout: 4-byte big-endian payload length, payload, 2-byte signature length,
                // signature. The signature is computed after the payload is written, over the same
                // byte array.
                try(var dataOut = new DataOutputStream(sck.getOutputStream())) {
                    dataOut.writeInt(payloadBytes.length);
                    dataOut.write(payloadBytes);

                    var keypair = Keys.pubkey(Base64.getDecoder().decode(
                            device.getClient().getNetwork().getPrivateKey()));
                    var sig = keypair.sign(payloadBytes);

                    dataOut.writeShort(sig.length);
                    dataOut.write(sig);
                    dataOut.flush();
                    LOG.info("Sent command {} to {}", command, device.getPublicKey());
                }

            } catch (IOException ioe) {
                // Only IOException is handled; runtime exceptions from Base64 decoding or signing
                // escape run into the queue's executor.
                LOG.error("Failed to send command to {} @ {}", device.getIpAddress(), device.getAgentPort(), ioe);
            }

        }

    }
}
