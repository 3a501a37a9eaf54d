// Stand-in replacing the application server's t3s JMX client: the same plain RMI connection as t3, no TLS.
package weblogic.management.remote.t3s;

/**
 * Connects like the t3 provider.
 */
public class ClientProvider extends weblogic.management.remote.t3.ClientProvider {
}
