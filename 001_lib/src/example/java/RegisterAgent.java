/*
 * The agent library's example: registers this machine's agent with a VPN server through the
 * OAuth device flow, and writes the agent's configuration (agent.ini) of the given scope.
 *
 * After `mvn -B verify`, from the repository root:
 *
 *   java -p 002_service/target/lib --add-modules com.elvevik.nodal.agent.lib \
 *       001_lib/src/example/java/RegisterAgent.java <server URL or tenant> [name] [GLOBAL|USER] [--force]
 */
import com.elvevik.nodal.agent.lib.AuthorizationHelper;
import com.elvevik.nodal.agent.lib.Configuration;
import com.elvevik.oauth.client.PromptingCertManager;
import com.sshtools.jini.config.INISet.Scope;

import java.util.ArrayList;
import java.util.Arrays;

public class RegisterAgent {

	public static void main(String[] args) throws Exception {
		var params = new ArrayList<>(Arrays.asList(args));
		var force = params.remove("--force");
		if (params.isEmpty()) {
			System.err.println("Usage: RegisterAgent <server URL or tenant> [name] [GLOBAL|USER] [--force]");
			System.exit(1);
		}
		var config = new Configuration(Scope.valueOf(params.size() > 2 ? params.get(2) : "GLOBAL"));
		var bldr = new AuthorizationHelper.Builder()
				.withConfiguration(config.document())
				.withTenantUrl(AuthorizationHelper.formatTenantUrl(config.cloud(), params.get(0)))
				.withForce(force)
				.withSaslUid(new com.sun.security.auth.module.UnixSystem().getUid())
				.withReporter((message, fmtArgs) -> System.out.println(message))
				.onPrompt(code -> System.out.println("Visit " + code.verification_uri() + " and enter the code "
						+ code.user_code() + " to authorize this agent."))
				.withCertManager(new PromptingCertManager(null, true) {
					public void accept(String key) { }
					public boolean isAccepted(String key) { return false; }
					public void reject(String key) { }
					public void save(String key) { }
					public boolean promptForCertificate(PromptType type, String title, String content, String path,
							String host, String message) { return false; }
					protected boolean isToolkitThread() { return true; }
					protected void runOnToolkitThread(Runnable r) { r.run(); }
				});
		if (params.size() > 1 && !params.get(1).isEmpty())
			bldr.withName(params.get(1));
		bldr.build().authorizeAndRegister();
		System.out.println("Registered as " + config.fqn() + ".");
	}
}
