package com.oracle.oer.sync.plugin.artifact.wsdl;

import javax.wsdl.xml.WSDLReader;

import oracle.j2ee.ws.wsdl.factory.WSDLFactoryImpl;

/**
 * extension of oracle.j2ee.ws.wsdl.factory.WSDLFactoryImpl
 */
public class UddiWSDLFactoryImpl extends WSDLFactoryImpl {
    
	/**
	 * Every reader from this factory resolves redirects before reading.
	 */
	public WSDLReader newWSDLReader() {
		return new UddiWSDLReaderImpl();
	}
	
}//UddiWSDLFactoryImpl
