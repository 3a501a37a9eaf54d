/*
 * Builds a WSDL summary document from a parsed javax.wsdl model. The two-argument entry point adds
 * a services section and a bindings section only when a Service is given. It always adds a port
 * types section covering every port type in the Definition. The one-argument entry point
 * summarizes a single PortType. Port types and bindings both describe their operations through
 * createSummaryOperation, which records each operation's kind, name, input parts and output parts.
 * Exceptions while reading ports or bindings are logged as warnings and leave an empty or partial
 * section instead of propagating.
 */
package com.oracle.oer.sync.plugin.artifact.wsdl;

import com.flashline.util.FileUtils;
import com.oracle.bpelModel.BindingDocument;
import com.oracle.bpelModel.BindingsDocument;
import com.oracle.bpelModel.OperationDocument;
import com.oracle.bpelModel.OperationsDocument;
import com.oracle.bpelModel.OutputDocument;
import com.oracle.bpelModel.OutputsDocument;
import com.oracle.bpelModel.ParamDocument;
import com.oracle.bpelModel.ParamsDocument;
import com.oracle.bpelModel.PortDocument;
import com.oracle.bpelModel.PortsDocument;
import com.oracle.bpelModel.PorttypeDocument;
import com.oracle.bpelModel.PorttypesDocument;
import com.oracle.bpelModel.ServiceDocument;
import com.oracle.bpelModel.ServicesDocument;
import com.oracle.bpelModel.WsdlSummaryDocument;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

public class WSDLSummarizer {
    /**
     * Receives the warnings from the service and binding summaries, whose exceptions are caught
     * and not rethrown.
     */
    private MetadataLogger logger = MetadataManager.getLogger(WSDLSummarizer.class);

    /**
     * df must not be null, since both the service entry and the port types section read from it.
     */
    public WsdlSummaryDocument.WsdlSummary generateWSDLSummary(Service service,
                                                               Definition df) {

        WsdlSummaryDocument.WsdlSummary wsdlSummary = WsdlSummaryDocument.WsdlSummary.Factory.newInstance();
        if (service != null) {
            wsdlSummary.setServices(generateServiceSummary(service,
                                                           df));
            wsdlSummary.setBindings(generateBindingsSummary(service));
        }
        // Runs even without a service, so a definition holding only abstract port types still
        // yields a summary. The section lists every port type in df, not only those the service's
        // bindings use.
        wsdlSummary.setPorttypes(generatePortTypesSummary(df));

        return wsdlSummary;
    }

    /**
     * The result holds only a port types section with this one entry, and no services or bindings.
     */
    public WsdlSummaryDocument.WsdlSummary generateWSDLSummary(PortType portType) {
        WsdlSummaryDocument.WsdlSummary wsdlSummary = WsdlSummaryDocument.WsdlSummary.Factory.newInstance();
        PorttypesDocument.Porttypes porttypesSummary = PorttypesDocument.Porttypes.Factory.newInstance();

        // generatePortTypeSummary builds a standalone node, so it is attached by creating an empty
        // child and setting it from that node.
        porttypesSummary.addNewPorttype().set(generatePortTypeSummary(portType));
        wsdlSummary.setPorttypes(porttypesSummary);

        return wsdlSummary;
    }

    /**
     * Always returns exactly one service entry, named and namespaced from the service's QName.
     */
    private ServicesDocument.Services generateServiceSummary(Service service,
                                                             Definition df) {

        ServicesDocument.Services services = ServicesDocument.Services.Factory.newInstance();
        ServiceDocument.Service svc = services.addNewService();
        svc.setName(service.getQName().getLocalPart());
        svc.setNamespace(service.getQName().getNamespaceURI());
        String wsdlURI = df.getDocumentBaseURI();
        // The WSDL location is recorded only when FileUtils.isRemoteURL accepts the definition's
        // base URI; otherwise the element is left unset.
        if (FileUtils.isRemoteURL(wsdlURI)) {
            svc.setServiceWsdlLocation(wsdlURI);
        }

        // Any exception while listing ports is logged. The service entry is still returned, but
        // with no ports at all, not even those built before the failure.
        try {

            svc.setPorts(generatePortSummary(service));
        } catch (Exception e) {
            logger.warn("error generating wsdl summary",
                        e);
        }

        return services;
    }

    /**
     * Adds one entry per port in the service's port map, in that map's iteration order. Binding
     * and port type are written with QName.toString, for example "{urn:example}OrderBinding".
     */
    private PortsDocument.Ports generatePortSummary(Service service) {

        PortsDocument.Ports ports = PortsDocument.Ports.Factory.newInstance();
        Map map = service.getPorts();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {

            String key = (String) iterator.next();
            Port wsdlPort = (Port) map.get(key);
            PortDocument.Port port = ports.addNewPort();

            // Neither the binding nor its port type is checked for null here. An exception on any
            // port ends up in generateServiceSummary's catch, which then sets no ports at all.
            Binding binding = wsdlPort.getBinding();
            port.setPortLocalname(wsdlPort.getName());
            port.setPortBinding(binding.getQName().toString());
            port.setPortPorttype(binding.getPortType().getQName().toString());
        }
        return ports;
    }

    /**
     * The port type map is keyed by QName, and its values are summarized in the map's iteration
     * order.
     */
    private PorttypesDocument.Porttypes generatePortTypesSummary(Definition df) {

        PorttypesDocument.Porttypes porttypes = PorttypesDocument.Porttypes.Factory.newInstance();

        //PortTypes//
        Map map = df.getPortTypes();
        Iterator iterator = map.keySet().iterator();
        while (iterator.hasNext()) {

            QName key = (QName) iterator.next();
            PortType portType = (PortType) map.get(key);
            PorttypeDocument.Porttype porttype = generatePortTypeSummary(portType);
            porttypes.addNewPorttype().set(porttype);
        }
        return porttypes;
    }

    /**
     * The operations element is always added, so a port type with no operations still gets an
     * empty one.
     */
    private PorttypeDocument.Porttype generatePortTypeSummary(PortType portType) {

        PorttypeDocument.Porttype porttype = PorttypeDocument.Porttype.Factory.newInstance();
        porttype.setPorttypeLocalname(portType.getQName().getLocalPart());
        porttype.setPorttypeNamespace(portType.getQName().getNamespaceURI());
        OperationsDocument.Operations ops = porttype.addNewOperations();

        List list = portType.getOperations();
        for (int i = 0; i < list.size(); i++) {

            Operation wsdlOp = (Operation) list.get(i);
            createSummaryOperation(ops, wsdlOp);
        }

        return porttype;
    }

    /**
     * Used for both port types and bindings. A null operation, such as a binding operation that
     * does not resolve to an abstract one, is skipped without adding anything.
     */
    private void createSummaryOperation(OperationsDocument.Operations summaryOps,
                                        Operation wsdlOp) {

        if (wsdlOp == null)
            return;

        OperationDocument.Operation summaryOp = summaryOps.addNewOperation();
        // The kind depends only on whether an output exists: input plus output gives "REQUEST
        // RESPONSE", and no output gives "ONE WAY".
        summaryOp.setOptype(wsdlOp.getOutput() == null ? "ONE WAY" : "REQUEST RESPONSE");
        summaryOp.setName(wsdlOp.getName());
        // Params and outputs elements are always created, even when the operation has no input or
        // output message, so each operation carries both.
        ParamsDocument.Params summaryInputs = summaryOp.addNewParams();
        if (wsdlOp.getInput() != null && wsdlOp.getInput().getMessage() != null) {

            Map parts = wsdlOp.getInput().getMessage().getParts();
            Iterator iter = parts.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Part part = (Part) entry.getValue();
                ParamDocument.Param par = summaryInputs.addNewParam();

                par.setName(part.getName());
                // A part's type name is preferred over its element name, and only the local part
                // is kept. A part typed xsd:string gets "string", an element-based part gets the
                // element's local name, and a part with neither has no type set.
                if (part.getTypeName() != null) {
                    par.setType(part.getTypeName().getLocalPart());
                } else if (part.getElementName() != null) {
                    par.setType(part.getElementName().getLocalPart());
                }
            }
        }

        // Outputs follow the same part rules as the inputs above.
        OutputsDocument.Outputs summaryOutputs = summaryOp.addNewOutputs();
        if (wsdlOp.getOutput() != null && wsdlOp.getOutput().getMessage() != null) {
            Map parts = wsdlOp.getOutput().getMessage().getParts();
            Iterator iter = parts.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Part part = (Part) entry.getValue();
                OutputDocument.Output output = summaryOutputs.addNewOutput();
                output.setName(part.getName());
                if (part.getTypeName() != null) {
                    output.setType(part.getTypeName().getLocalPart());
                } else if (part.getElementName() != null) {
                    output.setType(part.getElementName().getLocalPart());
                }
            }
        }
    }

    /**
     * Adds one binding entry per port, so two ports sharing a binding yield two identical entries.
     * Ports without a binding are skipped. An exception ends the loop but keeps the entries
     * already built.
     */
    private BindingsDocument.Bindings generateBindingsSummary(Service service) {

        BindingsDocument.Bindings bindings = BindingsDocument.Bindings.Factory.newInstance();
        try {

            Map portMaps = service.getPorts();
            Iterator portIt = portMaps.keySet().iterator();

            while (portIt.hasNext()) {
                String name = (String) portIt.next();
                Port port = (Port) portMaps.get(name);
                Binding binding = port.getBinding();
                if (binding == null)
                    continue;
                List list = binding.getBindingOperations();
                // The entry is added before its names are set, so an exception from getQName
                // leaves a partly filled entry in the result.
                BindingDocument.Binding bindingSummary = bindings.addNewBinding();
                OperationsDocument.Operations ops = bindingSummary.addNewOperations();

                bindingSummary.setBindingLocalname(binding.getQName().getLocalPart());
                bindingSummary.setBindingNamespace(binding.getQName().getNamespaceURI());
                PortType portType = binding.getPortType();
                // When the port type is unresolved, the binding's port type attribute stays unset.
                if (portType != null) {
                    bindingSummary.setBindingPorttype(portType.getQName().toString());
                }

                for (int i = 0; i < list.size(); i++) {
                    BindingOperation bop = (BindingOperation) list.get(i);
                    // Each binding operation is described through its abstract operation, so its
                    // summary matches the port type's form.
                    Operation wsdlOp = bop.getOperation();
                    createSummaryOperation(ops, wsdlOp);
                }
            }
        } catch (Exception e) {
            logger.warn("error generating wsdl summary",
                        e);
        }
        return bindings;
    }
}
