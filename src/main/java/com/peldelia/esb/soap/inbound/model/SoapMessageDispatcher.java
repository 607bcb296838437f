/*
 * Works out which operation an inbound SOAP request calls, for one proxy service. A GET asking for
 * the WSDL yields OPER_GET_WSDL. Otherwise the action is taken from the SOAPAction header, or from
 * the Content-Type action parameter, and resolved through SoapActionCache against the service's
 * WSDL file. When no action is present, the envelope is parsed instead, and its first Body child
 * is matched against operation models held in WSDLOperationCache. The WSDL path, service name and
 * port name are read lazily from the service's WSDL helper and kept on the instance.
 */
package com.peldelia.esb.soap.inbound.model;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.common.util.EncodingUtil;
import com.peldelia.esb.common.util.Util;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.soap.wsdl.SOAPResult;
import com.peldelia.esb.soap.wsdl.metadata.OperationModel;
import com.peldelia.esb.soap.wsdl.metadata.WSDLOperationCache;
import com.peldelia.esb.soap.wsdl.metadata.WsdlOperationParser;

import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.messaging.Message;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SoapMessageDispatcher {
	
	private IWebServiceProxyService service;
	private String wsdlPath;
	private String serviceName;
	private String portName;
	
	protected static final ILogger logger = LoggerFactory.getInstance().getLogger(SoapMessageDispatcher.class);
	
	public SoapMessageDispatcher(IWebServiceProxyService service) {
		this.service = service;
	}
	

	/**
	 * The message payload must be an ITipMessagePayload, or the cast throws ClassCastException.
	 */
	public String getOperationName(Message<?> message) {
		
		ITipMessagePayload payload = (ITipMessagePayload) message.getPayload();
		return getOperationName(payload);
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public String getOperationName(ITipMessagePayload message) {
		
		Map protocolHeaders = (Map) message.getProtocolHeaders();
		String method = (String) protocolHeaders.get("$tip_method");
		if (method.equalsIgnoreCase("get")) {
			Object requestParametersObj = protocolHeaders.get("$tip_parameters");
			if (requestParametersObj != null) {
				Map requestParameters = (Map) requestParametersObj;
				Iterator<Map.Entry<String, String>> iter = requestParameters.entrySet().iterator();
				
				while (iter.hasNext()) {
					String key = iter.next()
							.getKey();
					if ("WSDL".equalsIgnoreCase(key)) {
						// For example, "?wsdl=x" returns OPER_GET_WSDL. "?wsdl=x&a=1" does not,
						// because it has two parameters, and falls through to action resolution.
						if (requestParameters.size() == 1 && (requestParameters.get(key) != null || requestParameters.get("wsdl/$metadata") != null)) {
							return IWebServiceProxyService.OPER_GET_WSDL;
						}
					}
				}
			}
		}
		
		String soapAction = getSoapAction(protocolHeaders);
		String operationName = SoapActionCache.get(getWSDLPath(), soapAction);
		if (Util.isNullOrEmpty(operationName)) {
			return queryOperationByParseSoapEnvelope(message);
		}
		
		return operationName;
		
	}


	/**
	 * A String payload is used as is. A byte[] payload is converted from the charset named in the
	 * "$tip_message_encoding" system header into UTF-8 text. Any other payload type leaves the
	 * text empty, which gives null. Any exception while parsing is logged, and null is returned.
	 */
	private String queryOperationByParseSoapEnvelope(ITipMessagePayload payload) {
		
		String soapEvelop = "";
		
		Object obj = payload.getMessagePayload();
		try {
			if (obj != null) {
				if (obj instanceof String) {
					soapEvelop = (String) obj;
				} else if (obj instanceof byte[]) {
					Object encodingObj = payload.getSystemHeader("$tip_message_encoding");
					soapEvelop = EncodingUtil.convertByCharset((byte[]) obj, (String)encodingObj, "UTF-8");
				}
			}
			if (!Util.isNotNullOrEmpty(soapEvelop)) {
				return null;
			}
			// The service id is passed as the urlPattern key under which operation models are
			// looked up.
			SOAPResult result = parseSOAPMessage(soapEvelop, this.service.getId(), getWSDLPath(), getServiceName(), getPortName());
			if (result == null) {
				return null;
			}
			return result.getOperationName();
		} catch (Exception e) {
			logger.error("Error occured when parse soap message.", e);
		}
		return null;
	}
	

	
	/**
	 * The WSDL operation parser is called before the operation models are read for this
	 * urlPattern, service and port. The local name of the first Body child is compared with each
	 * model's message element local part, and the first equal one wins, setting both the body
	 * element and the operation name. With no models, the local name itself is returned as the
	 * operation. If models exist but none match, or there is no Body child, the result is null.
	 */
	public static SOAPResult parseSOAPMessage(String soapMessage, String urlPattern, String wsdlLocation, String serviceName, String portName)
			throws Exception {
		SOAPResult result = new SOAPResult();
		WsdlOperationParser.parseWsdlOperation(urlPattern, wsdlLocation, serviceName);
		List<OperationModel> models = WSDLOperationCache.getOperationModels(urlPattern, serviceName, portName);
		Element e = getBodyElement(soapMessage);
		if (e != null) {
			String nodeName = e.getLocalName();
			String operationName = null;
			if (models != null) {
				for (Iterator<OperationModel> iterator = models.iterator(); iterator.hasNext();) {
					OperationModel operationModel = iterator.next();
					operationName = operationModel.getName();
					QName messageElement = operationModel.getMessageElement();
					if (messageElement.getLocalPart().equals(nodeName)) {

						result.setBodyElement(e);
						result.setOperationName(operationName);
						return result;
					}
				}
			} else {
				if (nodeName != null) {
					result.setOperationName(nodeName);
					return result;
				}
			}
		}

		return null;
	}

	/**
	 * Namespace awareness makes getLocalName return the bare "Body" whatever the envelope prefix
	 * or SOAP version. Every root child named Body is scanned, and the first element inside one is
	 * returned.
	 */
	private static Element getBodyElement(String soapMessage) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// SOAP messages carry no DTD; refusing one keeps external entities out
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		ByteArrayInputStream bais = new ByteArrayInputStream(soapMessage.getBytes("UTF-8"));
		Document doc = db.parse(bais);
		Element root = doc.getDocumentElement();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// Whitespace and comment nodes are skipped.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) n;
				if (el.getLocalName().equals("Body")) {
					NodeList bodyNodes = el.getChildNodes();
					for (int j = 0; j < bodyNodes.getLength(); j++) {
						Node bodyNode = bodyNodes.item(j);
						if (bodyNode.getNodeType() == Node.ELEMENT_NODE) {
							return (Element) bodyNode;
						}
					}
				}
			}
		}

		return null;
	}

	@SuppressWarnings("rawtypes")
	private String getSoapAction(Map request) {
		Object obj = null;

		if (request.get("SOAPAction") != null) {
			obj = request.get("SOAPAction");
		} else if (request.get("soapaction") != null) {
			obj = request.get("soapaction");
		}

		if (obj != null) {
			String soapAction = ((String) obj).trim();
			if (soapAction.startsWith("\"")) {
				soapAction = soapAction.substring(1, soapAction.length());
			}

			if (soapAction.endsWith("\"")) {
				soapAction = soapAction.substring(0, soapAction.length() - 1);
			}

			if (soapAction.equals("\"\"")) {
				soapAction = "";
			}
			
			return trimSoapAction(soapAction);
		} else {
			Object contentObj = request.get("Content-Type");
			if (contentObj == null) {
				contentObj = request.get("content-type");
			}

			// An action taken from Content-Type is returned without trimSoapAction, so an http URL
			// keeps its full path.
			if (contentObj != null) {
				String contentType = (String) contentObj;
				// SOAP 1.2 carries the action as a Content-Type parameter; the 8 skips the length
				// of action=". An unterminated quote gives no action, so the envelope is parsed.
				if (contentType.indexOf("action=\"") != -1) {
					int beginIndex = contentType.indexOf("action=\"");
					int endIndex = contentType.indexOf("\"", beginIndex + 8);
					if (endIndex != -1) {
						return contentType
								.substring(beginIndex + 8, endIndex);
					}
				}
			}
		}

		return null;
	}
	
	private String trimSoapAction(String action) {
		
		if (!Util.isNotNullOrEmpty(action)) {
			return "";
		}
		
		int index = action.indexOf(":");
		boolean flag = action.startsWith("http") || action.startsWith("https");
		if (index > 0 && flag) {
			int lastindex = action.lastIndexOf("/");
			action = action.substring(lastindex + 1);
		}
		
		return action;
	}
	
	/**
	 * This getter and the two below fetch their value from the WSDL helper on first use and keep
	 * it on the instance. A null result is fetched again on the next call.
	 */
	private String getWSDLPath() {
		if (this.wsdlPath == null) {
			this.wsdlPath = this.service.getWSDLBean().getWSDLFilePath();
		}
		return this.wsdlPath;
	}
	
	private String getServiceName() {
		if (this.serviceName == null) {
			this.serviceName = this.service.getWSDLBean().getNewServiceName();
		}
		return this.serviceName;
	}
	

	/**
	 * A failure to read the port name is logged and gives null, and the read is retried on the
	 * next call.
	 */
	private String getPortName() {
		if (this.portName == null) {
			try {
				this.portName = this.service.getWSDLBean().getNewPortName();
			} catch (Exception e) {
				logger.error("Error occured when parse wsdl.", e);
			}
		}
		return this.portName;
	}
	
}
