/*
 * Adds the framework's URL protocol handler package to the java.protocol.handler.pkgs system
 * property, keeping packages already listed, and gives the current thread a context class loader
 * when it has none.
 */
package com.oracle.oer.sync.plugin.starter;

import com.flashline.util.Starter;
import com.flashline.util.StringUtils;

public class PolicyProtocolStarter implements Starter{
    private static final String JAVA_PROTOCOL_HANDLER_PKGS = "java.protocol.handler.pkgs";
    /* (non-Javadoc)
     * @see com.flashline.util.Starter#start(java.lang.Object[])
     */
    @Override
    public void start(Object... args) {
        String packages = System.getProperty(JAVA_PROTOCOL_HANDLER_PKGS);
        if(StringUtils.isEmpty(packages)){
            packages = "";
        }else if(!packages.endsWith("|")){
            packages = packages + "|";
        }

        packages = packages + "com.oracle.oer.sync.framework.handler";
        
        System.setProperty(JAVA_PROTOCOL_HANDLER_PKGS, packages);

        //also we need to have a context classloader, and this one will do
        Thread currentThread = Thread.currentThread();
        if(currentThread.getContextClassLoader() == null){
            currentThread.setContextClassLoader(getClass().getClassLoader());
        }
    }
}
