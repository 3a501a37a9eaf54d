/*
 * Makes this factory's newWSDLReader return a UddiWSDLReaderImpl, so WSDL reads resolve redirected
 * URLs first.
 */
package com.oracle.oer.sync.plugin.artifact.wsdl;

import javax.wsdl.xml.WSDLReader;

import com.ibm.wsdl.factory.WSDLFactoryImpl;

/**
 * extension of com.ibm.wsdl.factory.WSDLFactoryImpl
 */
public class UddiWSDLFactoryImpl extends WSDLFactoryImpl {
    
	public WSDLReader newWSDLReader() {
		return new UddiWSDLReaderImpl();
	}
	
}//UddiWSDLFactoryImpl
