/*
 * Produces WSDL and schema text for a web-service proxy from files kept in a directory derived
 * from the proxy's resource path. In that directory, a ".wsdlProperties" file names the WSDL file,
 * the service and the port to expose. getNewWSDLContent reads the main WSDL once and prunes it to
 * the configured service, port, binding and port type, and, for sensitive proxies, to the
 * operations of the proxy's inbounds. It then points the port address and relative schemaLocation
 * attributes at the caller's address and writes the definition out. The parsed definition and the
 * pruning results are kept in fields and reused by later calls, so every edit lands on the same
 * object. getNewWSDLImportContent serves files referenced by that WSDL: names inside the directory
 * are returned as raw text for ".xsd" files, or re-read and rewritten otherwise.
 */
package com.peldelia.esb.soap.inbound.model;

import com.ibm.wsdl.extensions.schema.SchemaImpl;
import com.ibm.wsdl.extensions.soap12.SOAP12AddressImpl;
import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.common.util.Util;
import com.peldelia.esb.model.inbound.IInbound;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.wsdl.xml.WSDLWriter;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WSDLUtil {

    /**
     * Cached result of getWSDLFilePath, built once from the directory and the "wsdlName" property.
     */
    private String wsdlFilePath;
    /**
     * Holds the path last built by getWSDLFileImportPath and is overwritten on each call.
     */
    private String wsdlFileImportPath;
    private String proxyServiceResourcePath; // /RuningNodes/UserNodes/default/ProxyServices/WebServices/startMeeting.ws
    /**
     * Cached by getWSDLPath: the resource path with everything from its last "." removed, as in
     * the example above.
     */
    private String wsdlPath; // /RuningNodes/UserNodes/default/ProxyServices/WebServices/startMeeting

    /**
     * Loaded lazily by getProperties; the keys read in this class are wsdlName, service and port.
     */
    private Properties properties; // 该服务的相关属性
    /**
     * The main WSDL after pruning; null until the first modifyDefinition call, and reset to null
     * when pruning finds no port type, so the next call reads the file again.
     */
    private Definition definition;
    /**
     * These four fields hold the pruning results; modifyAddress and getNewPortName read port, so
     * modifyDefinition must have run first.
     */
    private Service service;
    private Binding binding; // 保存的当前服务需要修改的 bingding
    private Port port;
    private PortType portType;

    private IWebServiceProxyService proxyService;

    private static final ILogger logger = LoggerFactory.getInstance().getLogger(WSDLUtil.class);

    /**
     * The resource path is read once here; getWSDLPath derives the directory from it and caches
     * that.
     */
    public WSDLUtil(IWebServiceProxyService proxyService) {
        this.proxyService = proxyService;
        this.proxyServiceResourcePath = proxyService.getResourcePath();
    }

    public String getWSDLFilePath() {
        // Computed on first call only; if .wsdlProperties cannot be read, getProperties throws
        // IllegalStateException and nothing is cached.
        if (this.wsdlFilePath == null) {
            this.wsdlFilePath = getWSDLPath() + File.separator + getOriginalWSDLName();
        }
        return this.wsdlFilePath;
    }

    public String getWSDLFileImportPath(String name) {
        // Not cached because the name varies per import; for example, directory ".../startMeeting"
        // and name "types.xsd" give ".../startMeeting/types.xsd", joined with the platform
        // separator.
        this.wsdlFileImportPath = getWSDLPath() + File.separator + name;
        return this.wsdlFileImportPath;
    }
    

    /**
     * WSDL 文件所在目录（资源路径去掉扩展名）
     */
    public String getWSDLPath() {
        if (this.wsdlPath == null) {
            // Example: ".../WebServices/startMeeting.ws" gives ".../WebServices/startMeeting". A
            // path with no "." makes index -1, and substring then throws
            // StringIndexOutOfBoundsException.
            int index = this.proxyServiceResourcePath.lastIndexOf(".");
            this.wsdlPath = proxyServiceResourcePath.substring(0, index);
        }
        return this.wsdlPath;
    }

    public String getOriginalWSDLName() {
        return getProperties().getProperty("wsdlName");
    }

    /**
     * 获取原始的服务名称
     */
    private String getOriginalServiceName() {
        // Same key as getNewServiceName; used for matching service local names and in the
        // missing-port error message.
        return getProperties().getProperty("service");
    }

    public String getOriginalPortName() {
        return getProperties().getProperty("port");
    }

    private Properties getProperties() {
        // The properties are loaded once from ".wsdlProperties" in the WSDL directory, read as
        // UTF-8. If reading fails, the error is logged and thrown on with its cause. A later call
        // retries the read because the field stays null.
        if (this.properties == null) {
            FileInputStream input = null;
            try {
                File wsdlproperties = new File(getWSDLPath() + File.separator, ".wsdlProperties");
                input = new FileInputStream(wsdlproperties);
                InputStreamReader inputStreamReader = new InputStreamReader(input, "UTF-8");
                this.properties = new Properties();
                this.properties.load(inputStreamReader);
            }
            catch (IOException ioe) {
                logger.error("Error occured when read file [.wsdlProperties].", ioe);
                throw new IllegalStateException("Error occured when read file [.wsdlProperties].", ioe);
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                }
                catch (IOException e) {
                    // A failure to close is only printed; the loaded properties are still
                    // returned.
                    e.printStackTrace();
                }
            }
        }
        return this.properties;
    }

    /**
     * 获取 WSDL 内容
     * 
     * @throws WSDLException
     */
    synchronized public String getNewWSDLContent(String newAddress) throws WSDLException {
        // Loading and pruning must come first: modifyAddress dereferences the port field that
        // modifyDefinition sets, and a missing configured port ends the call here with
        // WSDLException.
        modifyDefinition();
        // Both edits change the cached definition in place, so each call's address replaces the
        // previous one in the port; schemaLocation values already starting with "http" are left
        // alone by modifyTypes.
        modifyAddress(newAddress);
        modifyTypes(newAddress);
        WSDLWriter writer = WSDLFactory.newInstance().newWSDLWriter();
        Writer stringWriter = new StringWriter();
        
        Map namespaces = definition.getNamespaces();
        // The two prefixes are added only when neither is declared; a definition that already
        // declares one of them gets no new declarations.
        if (!namespaces.containsKey("soap") && !namespaces.containsKey("soap12")) {
            definition.addNamespace("soap", "http://schemas.xmlsoap.org/wsdl/soap/");
            definition.addNamespace("soap12", "http://schemas.xmlsoap.org/wsdl/soap12/");
        }        
        writer.writeWSDL(definition, stringWriter);
        return getInfo(stringWriter.toString());
    }

    /**
     * 获取 WSDLimport 内容
     * 
     * @param name
     *            xsd or wsdl 名称
     * @throws WSDLException
     */
    synchronized public String getNewWSDLImportContent(String newAddress, String name) throws WSDLException {
        // Rejects null names and names that resolve outside the WSDL directory, such as
        // "../other/a.xsd", before any file is opened.
        if (!isInsideWSDLPath(name)) {
            throw new WSDLException(WSDLException.OTHER_ERROR, "Invalid import name: " + name);
        }
        // 去找 .xsd 文件
        if (name.lastIndexOf(".xsd") != -1) {
            // Any name containing ".xsd" is looked up as a file in the WSDL directory; if the file
            // does not exist, control falls through and the name is parsed as a WSDL document.
            File filexsd = new File(getWSDLPath() + File.separator + name);
            if (filexsd != null && filexsd.exists()) {
                InputStreamReader inputReader = null;
                BufferedReader bufferReader = null;
                OutputStream outputStream = null;
                InputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(filexsd);
                    inputReader = new InputStreamReader(inputStream, "UTF-8");
                    bufferReader = new BufferedReader(inputReader);
                    String line = null;
                    StringBuffer strBuffer = new StringBuffer();
                    while ((line = bufferReader.readLine()) != null) {
                        // Each line is written back with a single '\n', so the returned text has
                        // "\n" line ends whatever the file used, plus a final newline even if the
                        // file had none.
                        strBuffer.append(line).append('\n');
                    }
                    return strBuffer.toString();
                }
                catch (IOException e) {
                    logger.error(e.getMessage());
                    // The read failure is wrapped in WSDLException with its cause, the same
                    // exception type the WSDL path throws.
                    throw new WSDLException(WSDLException.OTHER_ERROR, e.getMessage(), e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                        if (inputReader != null) {
                            inputReader.close();
                        }
                        if (bufferReader != null) {
                            bufferReader.close();
                        }
                    }
                    catch (IOException e) {
                        logger.error(e.getMessage());
                    }
                }

            }
        }
        // 找 wsdl 文件
        Definition definitionImport = modifyDefinitionImport(name);
        // The import is read from disk on every call and not cached, so nothing here changes the
        // main definition. Only names containing ".wsdl" get address rewriting; other names are
        // written back as parsed.
        if (name.lastIndexOf(".wsdl") != -1) {
            Set<QName> keySet = definitionImport.getServices().keySet();
            for (QName qName : keySet) {
                Service service = definitionImport.getService(qName);
                if (service != null) {
                    Map ports = service.getPorts();
                    for (Object o : ports.values()) {
                        Port part = (Port) o;
                        for (Object s : part.getExtensibilityElements()) {
                            // Only SOAP 1.1 address elements match this check; every such element
                            // in every port of every service gets newAddress.
                            if (s instanceof SOAPAddress) {
                                SOAPAddress address = (SOAPAddress) s;
                                address.setLocationURI(newAddress);
                            }
                        }
                    }
                }
            }
        }
        WSDLWriter writer = WSDLFactory.newInstance().newWSDLWriter();
        Writer stringWriter = new StringWriter();        
        writer.writeWSDL(definitionImport, stringWriter);
        return getInfo(stringWriter.toString());
    }

    private String getInfo(String content) {
        // Returns its argument unchanged; both content methods pass their output through here.
        return content;
    }

    private boolean isInsideWSDLPath(String name) {
        if (name == null) {
            return false;
        }
        try {
            // getCanonicalFile resolves ".." and symbolic links, so the prefix test compares real
            // locations.
            File base = new File(getWSDLPath()).getCanonicalFile();
            File target = new File(getWSDLPath() + File.separator + name).getCanonicalFile();
            String basePath = base.getPath();
            if (!basePath.endsWith(File.separator)) {
                // The trailing separator stops a sibling such as ".../startMeetingX/a.xsd" from
                // passing as inside ".../startMeeting". The directory itself, reached by an empty
                // name, also fails the test.
                basePath = basePath + File.separator;
            }
            return target.getPath().startsWith(basePath);
        }
        catch (IOException e) {
            // Any canonicalisation failure counts as outside, so the caller throws WSDLException.
            return false;
        }
    }

    /**
     * 修改 port 的地址
     * 
     * @param newAddress
     *            要修改为的新地址
     */
    private void modifyAddress(String newAddress) {
        // Only the first extensibility element of the port is examined, and get(0) throws if the
        // port has none. Elements of any other kind are left unchanged.
        Object ext = port.getExtensibilityElements().get(0);
        if (ext instanceof SOAPAddress) {
            ((SOAPAddress) ext).setLocationURI(newAddress);
        }
        else if (ext instanceof SOAP12AddressImpl) { // For Soap1.2
            ((SOAP12AddressImpl) ext).setLocationURI(newAddress);
        }
    }

    /**
     * 修改 wsdl 中 type 部分的 namespace 中 schemaLocation 部分
     * 
     * @param newAddress
     *            要修改为的新地址
     */
    private void modifyTypes(String newAddress) {
        Types types = definition.getTypes();
        // A WSDL without a types section has no schemaLocation to change.
        if (types == null) {
            return;
        }
        List list = types.getExtensibilityElements();
        for (Object item : list) {
            // Every types extensibility element is cast to the wsdl4j schema class, so any
            // non-schema element there fails with ClassCastException.
            SchemaImpl schema = (SchemaImpl) item;
            Element element = schema.getElement();
            NodeList nodeList = element.getChildNodes();
            // Only direct children of each schema element are checked, such as import or include
            // elements; nested elements are not visited.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getAttributes() != null) {
                    Node attr = node.getAttributes().getNamedItem("schemaLocation");
                    if (attr != null && !attr.getNodeValue().startsWith("http")) {
                        attr.setNodeValue(newAddress + "/" + attr.getNodeValue());
                    }
                }
            }
        }
    }

    /**
     * 服务元素新的名称
     */
    public String getNewServiceName() {
        // Reads the same "service" key as getOriginalServiceName, so the service keeps its
        // configured local name and only its namespace can change.
        return getProperties().getProperty("service");
    }

    /**
     * Triggers the one-time load and pruning if it has not run yet. If no configured port is
     * found, this throws WSDLException.
     */
    public String getNewPortName() throws WSDLException {
        if (this.port == null) {
            modifyDefinition();
        }
        return this.port.getName();
    }

    /**
     * 加工原始的 WSDL，得到需要的 ESBService
     * 
     * @throws WSDLException
     */
    private void modifyDefinition() throws WSDLException {
        // Only the first successful call reads the file; later calls reuse the pruned definition
        // and the fields set with it.
        if (definition == null) {
            WSDLFactory wsdl4jFactory = WSDLFactory.newInstance();
            WSDLReader reader = wsdl4jFactory.newWSDLReader();
            reader.setFeature("javax.wsdl.verbose", false);
            // With importDocuments on, the reader also loads the documents this WSDL imports.
            reader.setFeature("javax.wsdl.importDocuments", true);
            definition = reader.readWSDL(getWSDLFilePath());
            // If pruning throws, it has already reset definition to null, so the next call reads
            // the file again.
            modifyDefinition(definition);
        }
    }

    private Definition modifyDefinitionImport(String name) throws WSDLException {
        // A fresh factory and reader on each call, with the same features as the main read, so
        // imports are followed here too.
        WSDLFactory wsdl4jFactory = WSDLFactory.newInstance();
        WSDLReader reader = wsdl4jFactory.newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        reader.setFeature("javax.wsdl.importDocuments", true);
        return reader.readWSDL(getWSDLFileImportPath(name));
    }
    /**
     * Prunes the definition down to the configured service, its configured port, that port's
     * binding and that binding's port type, in this order, because each step takes the result of
     * the one before. The service is then renamed to the value of the "service" property in the
     * target namespace. Without the configured port there is no port type to build on, so the
     * definition is dropped, to be read again, and the missing port is reported.
     */
    private void modifyDefinition(Definition def) throws WSDLException {
        service = clearService(def);
        port = clearPort(service);
        binding = clearBinding(def, port);
        portType = clearPortType(def, binding);

        // Runs before the null checks; it accepts a null binding or port type and trims operations
        // only when the proxy is sensitive.
        clearOperations(binding, portType);

        // clearPortType returns null whenever there is no binding, and clearBinding returns null
        // whenever there is no port, so a port name that matches nothing ends here.
        if (portType == null) {
            definition = null;
            throw new WSDLException(WSDLException.OTHER_ERROR, "Can't find port [" + getOriginalPortName()
                    + "] in service [" + getOriginalServiceName() + "].");
        }

        if (binding == null) {
            binding = def.createBinding();
            binding.setPortType(portType);
            binding.setQName(new QName(def.getTargetNamespace(), getNewServiceName() + "Binding"));
            addBindingOperations(def, binding, portType);
        }

        // The kept service is renamed in place to the target namespace plus the "service"
        // property's local name.
        QName serviceQName = new QName(def.getTargetNamespace(), getNewServiceName());
        if (service == null) {
            service = def.createService();
            service.setQName(serviceQName);
            port = def.createPort();
            port.setBinding(binding);
            port.setName(getNewServiceName() + "Port");
        }
        else {
            service.setQName(serviceQName);
        }
    }

    private void addBindingOperations(Definition def, Binding binding, PortType portType) {
        // 两者的 operation 名都是一样的
        for (Object obj : portType.getOperations()) {
            Operation portTypeOp = (Operation) obj;
            // Each new binding operation takes the port type operation's name and gets new input
            // and output elements.
            BindingOperation bop = def.createBindingOperation();
            bop.setOperation(portTypeOp);
            BindingInput binput = def.createBindingInput();
            BindingOutput boutput = def.createBindingOutput();
            bop.setBindingInput(binput);
            bop.setBindingOutput(boutput);
            bop.setName(portTypeOp.getName());
        }
    }

    /**
     * 组件中的操作元素与插件配置的操作元素应该是一样的
     */
    private void clearOperations(Binding binding, PortType portType) {
        // When the proxy is not sensitive, every operation of the binding and port type is kept.
        if (proxyService.isSensitive()) {
            clearOperationsByInbound(binding, portType);
        }
    }

    /**
     * 根据如插件中的配置，得到正确的 operation
     */
    private void clearOperationsByInbound(Binding binding, PortType portType) {
        Map<String, IInbound> inbounds = proxyService.getInbounds();
        // Empty inbounds give an empty name list, so every operation below is removed; duplicate
        // operation names are harmless.
        String[] opList = new String[inbounds.size()];
        int index = 0;
        for (Map.Entry<String, IInbound> entry : inbounds.entrySet()) {
            // Every inbound value must be an IWebServiceInbound, or this cast throws
            // ClassCastException.
            IWebServiceInbound inb = (IWebServiceInbound) entry.getValue();
            opList[index] = inb.getOperation();
            index++;
        }

        if (binding != null) {
            // 删除binding 中操作
            List<String> dels = new ArrayList<String>();
            // Names are collected first and removed afterwards, so the operation list is not
            // changed while it is iterated. Example: inbounds for "start" and "stop" against
            // binding operations start, stop and list remove only list.
            for (Object obj : binding.getBindingOperations()) {
                BindingOperation bop = (BindingOperation) obj;
                if (!Util.contains(opList, bop.getName())) {
                    dels.add(bop.getName());
                }
            }

            for (String bop : dels) {
                binding.removeBindingOperation(bop, null, null);
            }
        }

        if (portType != null) {
            // portType
            List<String> dels = new ArrayList<String>();
            // The port type is filtered by the same names from the inbounds.
            for (Object obj : portType.getOperations()) {
                Operation op = (Operation) obj;
                if (!Util.contains(opList, op.getName())) {
                    dels.add(op.getName());
                }
            }

            for (String op : dels) {
                portType.removeOperation(op, null, null);
            }

        }
    }

    private PortType clearPortType(Definition def, Binding binding) {
        if (binding != null) {
            // The port type is taken from the binding, and every other port type in the definition
            // is removed by QName.
            PortType portType = binding.getPortType();
            Map portTypes = def.getAllPortTypes();
            Iterator it = portTypes.keySet().iterator();
            while (it.hasNext()) {
                QName b = (QName) it.next();
                if (!b.equals(portType.getQName())) {
                    def.removePortType(b);
                }
            }
            return portType;
        }
        else {
            // Without a binding no port type is kept, which makes modifyDefinition throw.
            Map portTypes = def.getAllPortTypes();
            Iterator it = portTypes.keySet().iterator();
            while (it.hasNext()) {
                QName b = (QName) it.next();
                def.removePortType(b);
            }

            return null;
        }

    }

    /**
     * 返回 Proxy Services 中保持原有名称的Port，同时删除其它 Port
     */
    private Port clearPort(Service oldService) {
        if (oldService != null) {
            Port ret = null;
            // Port map keys are local port names, compared with the "port" property; removals wait
            // until the iteration ends.
            Map ports = oldService.getPorts();
            Iterator it = ports.keySet().iterator();
            List<String> dels = new ArrayList<String>();
            while (it.hasNext()) {
                String p = (String) it.next();
                if (p.equals(getOriginalPortName())) {
                    ret = (Port) ports.get(p);
                }
                else {
                    dels.add(p);
                }
            }

            for (String portName : dels) {
                oldService.removePort(portName);
            }
            // Null when no port matched; by then every other port has already been removed.
            return ret;
        }
        else {
            return null;
        }
    }

    /**
     * 返回 Proxy Service 中对应的 binding，同时删除其它 binding
     * 
     * @param port
     *            可能为 null
     */
    private Binding clearBinding(Definition def, Port port) {
        if (port != null) {
            // Keeps only the port's own binding, compared by QName, and returns it.
            Binding binding = port.getBinding();
            Map bindings = def.getAllBindings();
            Iterator it = bindings.keySet().iterator();
            while (it.hasNext()) {
                QName b = (QName) it.next();
                if (!b.equals(binding.getQName())) {
                    def.removeBinding(b);
                }
            }
            return binding;
        }
        else {
            Map bindings = def.getAllBindings();
            Iterator it = bindings.keySet().iterator();
            while (it.hasNext()) {
                QName b = (QName) it.next();
                // Here binding is the field, not a local variable: it holds a binding from an
                // earlier pruning or is null, and when it is null no binding is removed.
                if (binding != null && !b.equals(binding.getQName())) {
                    def.removeBinding(b);
                }
            }
            return null;
        }
    }

    /**
     * 返回原始的 service，同时删除其它 service
     */
    private Service clearService(Definition def) {
        // Services are matched by local part only, ignoring the namespace; for example, property
        // "startMeeting" keeps a service named startMeeting in any namespace.
        String oldServiceName = getOriginalServiceName();
        Service ret = null;
        Map services = def.getServices();
        Iterator it = services.keySet().iterator();
        List<QName> dels = new ArrayList<QName>();
        while (it.hasNext()) {
            QName service = (QName) it.next();
            if (service.getLocalPart().equals(oldServiceName)) {
                // If several services share that local part, all of them are kept and the last one
                // iterated is returned.
                ret = def.getService(service);
            }
            else {
                dels.add(service);
            }
        }

        for (QName service : dels) {
            def.removeService(service);
        }
        // Null when nothing matched, after every service has been removed.
        return ret;
    }
}
