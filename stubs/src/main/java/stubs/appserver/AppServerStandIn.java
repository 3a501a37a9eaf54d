// Stand-in replacing the application server (WebLogic): web-service runtime MBeans over JMX/RMI, their WSDLs over HTTP.
package stubs.appserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import weblogic.management.runtime.WseeRuntimeMBean;

/**
 * One server on the loopback address offering the given WSDL files as web services: the Domain,
 * ServerRuntime and WseeRuntime MBeans WebLogicWSRemoteReader queries, behind an RMI connector that
 * checks user and password, and the WSDLs (and the files beside them) over HTTP at the URLs the
 * reader builds. A WSDL file &lt;N&gt;.wsdl becomes the service N with URI /N/N.
 * <p>
 * Usage: <code>AppServerStandIn &lt;jmxPort&gt; &lt;httpPort&gt; &lt;user&gt; &lt;password&gt;
 * &lt;application&gt; &lt;wsdl file&gt;... [&lt;application&gt; &lt;wsdl file&gt;...]</code>; an argument
 * ending in <code>.wsdl</code> is a file of the application named before it. Port 0 takes a free port.
 */
public class AppServerStandIn {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private final HttpServer httpServer;
	private final Registry registry;
	private final JMXConnectorServer connectorServer;
	private final int jmxPort;

	/** Public, as standard MBean interfaces must be. */
	public interface DomainMBean {
		String getDomainVersion();
	}

	public interface ServerRuntimeMBean {
		boolean isListenPortEnabled();
		boolean isSSLListenPortEnabled();
		String getListenAddress();
		int getListenPort();
		int getSSLListenPort();
	}

	private AppServerStandIn(int jmxPort, int httpPort, String user, String password, String[] applicationsAndWsdls) throws IOException, JMException {
		Map<String, File> wsdls = new HashMap<String, File>();
		httpServer = HttpServer.create(new InetSocketAddress(LOOPBACK, httpPort), 0);
		httpServer.createContext("/", exchange -> serve(exchange, wsdls));
		httpServer.start();

		MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		mbeanServer.registerMBean(new StandardMBean((DomainMBean) () -> "1.0", DomainMBean.class), new ObjectName("com.bea:Type=Domain,Name=standin"));
		mbeanServer.registerMBean(new StandardMBean(new ServerRuntimeMBean() {
			public boolean isListenPortEnabled() { return true; }
			public boolean isSSLListenPortEnabled() { return false; }
			public String getListenAddress() { return LOOPBACK.getHostAddress(); }
			public int getListenPort() { return getHttpPort(); }
			public int getSSLListenPort() { return 0; }
		}, ServerRuntimeMBean.class), new ObjectName("com.bea:Type=ServerRuntime,Name=standin"));
		String application = null;
		for (String arg : applicationsAndWsdls) {
			if (!arg.toLowerCase().endsWith(".wsdl")) {
				application = arg;
				continue;
			}
			File wsdl = new File(arg).getAbsoluteFile();
			String name = wsdl.getName().substring(0, wsdl.getName().length() - ".wsdl".length());
			wsdls.put(name, wsdl);
			mbeanServer.registerMBean(new StandardMBean(new WseeRuntimeMBean() {
				public String getName() { return name; }
				public String getURI() { return "/" + name + "/" + name; }
			}, WseeRuntimeMBean.class), new ObjectName("com.bea:Type=WseeRuntime,Name=" + name + ",ApplicationRuntime=" + application));
		}

		// Remote stubs carry this host; the sockets listen on the loopback address only.
		System.setProperty("java.rmi.server.hostname", LOOPBACK.getHostAddress());
		RMIServerSocketFactory loopbackSockets = port -> new ServerSocket(port, 0, LOOPBACK);
		ServerSocket[] registrySocket = new ServerSocket[1];
		registry = LocateRegistry.createRegistry(jmxPort, null, port -> registrySocket[0] = loopbackSockets.createServerSocket(port));
		this.jmxPort = registrySocket[0].getLocalPort();
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopbackSockets);
		env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
			if (!(credentials instanceof String[] c) || !Arrays.equals(c, new String[]{user, password})) {
				throw new SecurityException("Invalid user or password");
			}
			return new Subject();
		});
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://"
				+ LOOPBACK.getHostAddress() + ":" + this.jmxPort + "/weblogic.management.mbeanservers.runtime"), env, mbeanServer);
		connectorServer.start();
	}

	/**
	 * /N/N?WSDL (any case) gives the WSDL of service N, /N/&lt;file&gt; the file beside it; repeated
	 * slashes count as one.
	 */
	private static void serve(HttpExchange exchange, Map<String, File> wsdls) throws IOException {
		// The raw target, as java.net.URI would read a leading "//" as an authority.
		String[] target = exchange.getRequestURI().toString().split("\\?", 2);
		String[] path = URLDecoder.decode(target[0].replaceAll("/+", "/"), "UTF-8").split("/", 3);
		File wsdl = path.length == 3 ? wsdls.get(path[1]) : null;
		File file = wsdl == null ? null
				: path[2].equals(path[1]) && target.length == 2 && target[1].equalsIgnoreCase("WSDL") ? wsdl : new File(wsdl.getParentFile(), path[2]);
		if (file == null || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, file.length());
			Files.copy(file.toPath(), exchange.getResponseBody());
		}
		exchange.close();
	}

	/**
	 * Starts the server; arguments as for main after the password.
	 */
	public static AppServerStandIn start(int jmxPort, int httpPort, String user, String password, String... applicationsAndWsdls) throws IOException, JMException {
		return new AppServerStandIn(jmxPort, httpPort, user, password, applicationsAndWsdls);
	}

	/** The port of the RMI registry, for -remote_url t3://127.0.0.1:&lt;port&gt;. */
	public int getJmxPort() {
		return jmxPort;
	}

	public int getHttpPort() {
		return httpServer.getAddress().getPort();
	}

	public void stop() throws IOException {
		connectorServer.stop();
		UnicastRemoteObject.unexportObject(registry, true);
		httpServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		AppServerStandIn server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3], Arrays.copyOfRange(args, 4, args.length));
		System.out.println("Application server stand-in: JMX port " + server.getJmxPort() + ", HTTP port " + server.getHttpPort());
	}
}
