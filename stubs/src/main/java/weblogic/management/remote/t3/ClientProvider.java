// Stand-in replacing the application server's t3 JMX client: connects through the JDK RMI connector.
package weblogic.management.remote.t3;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorProvider;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnector;
import javax.naming.Context;

/**
 * Maps service:jmx:t3://host:port/... onto the RMI connector of the stand-in server at host:port,
 * passing the JNDI principal and credentials as JMX credentials.
 */
public class ClientProvider implements JMXConnectorProvider {
	public JMXConnector newJMXConnector(JMXServiceURL url, Map<String, ?> environment) throws IOException {
		JMXServiceURL rmiURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + url.getHost() + ":" + url.getPort() + "/weblogic.management.mbeanservers.runtime");
		Map<String, Object> env = new HashMap<String, Object>(environment);
		env.put(JMXConnector.CREDENTIALS, new String[]{(String) environment.get(Context.SECURITY_PRINCIPAL), (String) environment.get(Context.SECURITY_CREDENTIALS)});
		return new RMIConnector(rmiURL, env) {
			/** A refused login fails with an IOException, as with the application server's own client. */
			public void connect(Map<String, ?> connectEnvironment) throws IOException {
				try {
					super.connect(connectEnvironment);
				} catch (SecurityException e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		};
	}
}
