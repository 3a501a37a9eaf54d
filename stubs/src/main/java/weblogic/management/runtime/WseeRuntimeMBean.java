// Stand-in replacing the application server (WebLogic API): only what WebLogicWSRemoteReader reads.
package weblogic.management.runtime;

/**
 * A web service deployed on the application server.
 */
public interface WseeRuntimeMBean {
	String getName();

	String getURI();
}
