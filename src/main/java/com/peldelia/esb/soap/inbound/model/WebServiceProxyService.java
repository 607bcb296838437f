/*
 * Runs a SOAP proxy service: requests arrive on one dispatcher request channel and go to the
 * inbound whose operation matches. start subscribes an inner handler to that channel. It registers
 * message receivers for the proxy URL and for each imported WSDL/XSD file that sits beside the
 * original WSDL, creates the SoapMessageDispatcher and starts every inbound; stop reverses the
 * subscription and stops the inbounds. The handler asks the dispatcher for the operation name. It
 * answers WSDL and import requests itself, forwards operations with two added headers, and sends a
 * SOAP 1.1 fault to the reply channel when nothing matches. Both channels must be set before
 * start, which casts and subscribes to the request channel.
 */
package com.peldelia.esb.soap.inbound.model;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.internal.http.inbound.model.IHttpProxyService;
import com.peldelia.esb.internal.http.inbound.model.TipMapping;
import com.peldelia.esb.internal.model.transport.ITransportContext;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.message.TipMessageBuilder;
import com.peldelia.esb.message.impl.DefaultMessagePayload;
import com.peldelia.esb.model.Constants;
import com.peldelia.esb.model.IMessageReceiver;
import com.peldelia.esb.model.MessageReceiver;
import com.peldelia.esb.model.channel.IESBMessageChannel;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.module.biz.impl.AbstractProxyService;
import com.peldelia.esb.soap.util.SoapMessageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Iterator;
import java.util.Map;

import org.springframework.integration.MessageRejectedException;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHandlingException;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;

public class WebServiceProxyService extends AbstractProxyService implements IWebServiceProxyService, IHttpProxyService {

    /**
     * Path the proxy is served under; it is joined to protocol and Host when WSDL addresses are
     * rebuilt, so the empty default yields just "/" after the host.
     */
    private String url = "";

    /**
     * When true, an operation is forwarded only to the inbound declaring the same operation; when
     * false, the first inbound in map iteration order takes any operation. The factory changes it
     * only when a "sensitive" parameter is given.
     */
    private boolean sensitive = true;

    /**
     * Created lazily by getWSDLBean on first use.
     */
    private WSDLUtil wsdlBean;

    private MessageChannel requestChannel;

    private MessageChannel replyChannel;

    private MessageHandler requestHandler;

    /**
     * Created near the end of start; the request handler calls it on every message to parse the
     * operation name.
     */
    private SoapMessageDispatcher dispatcher;
    
    /**
     * Directory holding the WSDL and its imports, assigned in start when an original WSDL name is
     * known.
     */
    private File importFile;

    protected static final ILogger logger = LoggerFactory.getInstance().getLogger(
            WebServiceProxyService.class);
    
    /**
     * The handler is unsubscribed before the inbounds are stopped, so the request channel stops
     * feeding them first.
     */
    public void stop() {
        ((SubscribableChannel) getRequstChannel()).unsubscribe(requestHandler);
    	for (Iterator<IInbound> it = this.getInbounds().values().iterator(); it.hasNext();){
            IInbound inbound = it.next();
            inbound.stop();
        }
    }

    public void start() {
        // A fresh handler is created on each start, so the instance stop unsubscribes is always
        // the one last subscribed.
        requestHandler = new Dispatcher_RequestHandler();
        SubscribableChannel requestChannel = (SubscribableChannel) getRequstChannel();
        requestChannel.subscribe(requestHandler);
        
        // Main receiver: its id is the proxy id and its receivable key is the proxy URL, tied to
        // the request channel.
        IMessageReceiver imr = new MessageReceiver(getId(), ((IESBMessageChannel) getRequstChannel()).getName());
        imr.getDetail().addDetailInfo(IMessageReceiver.IMessageReceiverDetail.PROTOCOL_TYPE, "SOAP");
        imr.setReceiveableMessageKey(getURL());
        imr.getDetail().addDetailInfo(IMessageReceiver.IMessageReceiverDetail.RECEIVER_CHANNEL,
                this.getRequstChannel());
        this.addReceiver(getId(), imr);
        
        String url=this.getURL();
        String importPath=this.getWSDLBean().getWSDLPath();
        // A trailing slash is ensured so file names can be appended, e.g. "orderService" becomes
        // "orderService/".
        if(!this.getURL().endsWith("/")){
        	url=this.getURL()+"/";
        }
       
        // register a receiver for every imported wsdl/xsd that belongs to the original wsdl
        if(importPath!=null && getWSDLBean().getOriginalWSDLName()!=null && getWSDLBean().getOriginalWSDLName().lastIndexOf(".wsdl")!=-1){
        	// Drops the last five characters (".wsdl") to get the base name, e.g. "Order.wsdl"
        	// gives "Order".
        	final String fileNameFilter=getWSDLBean().getOriginalWSDLName().substring(0,getWSDLBean().getOriginalWSDLName().length()-5);
        	importFile=new File(importPath);
        	// Accepts .wsdl and .xsd files whose names start with the base name, except the
        	// original WSDL itself (case-insensitive). With base "Order", "Order_types.xsd" and
        	// "OrderImport.wsdl" pass, while "Order.wsdl" and "Order.wsdlProperties" are rejected.
        	File[] files=importFile.listFiles( new FilenameFilter(){

                public boolean accept(File dir, String name) {
                	// This check must come first, because "Order.wsdlProperties" also contains
                	// ".wsdl" and would otherwise pass the test below.
                	if((name.lastIndexOf(".wsdlProperties") != -1)){
                		return false;
                	}
                	if((name.lastIndexOf(".wsdl")!=-1 || name.lastIndexOf(".xsd")!=-1 )&&  name.startsWith(fileNameFilter)){
                		if(name.equalsIgnoreCase(fileNameFilter+".wsdl")){
                			return false;
                		}
                		return true;
                	}
                	return false;
                }
        		
        	});
        
        	for(int i=0;i<files.length;i++){
        		File fileWsdl=files[i];
        		// Receiver id is URL plus file name, e.g. "orderService/Order_types.xsd".
        		String id= url +fileWsdl.getName();
        		IMessageReceiver importReceiver = new MessageReceiver(id, ((IESBMessageChannel) getRequstChannel()).getName());
        		 importReceiver.getDetail().addDetailInfo(IMessageReceiver.IMessageReceiverDetail.PROTOCOL_TYPE, "SOAP");
        		
            	String urlPath= url +fileWsdl.getName();
            	// WSDL imports are keyed by the bare file name ("OrderImport.wsdl"), and schemas
            	// by the full path ("orderService/Order_types.xsd").
            	if(urlPath.lastIndexOf(".wsdl")!=-1){
            		 importReceiver.setReceiveableMessageKey(fileWsdl.getName());
            	}else{
            		 importReceiver.setReceiveableMessageKey(urlPath);
            	}
            	
                importReceiver.getDetail().addDetailInfo(IMessageReceiver.IMessageReceiverDetail.RECEIVER_CHANNEL,
                        this.getRequstChannel());
                        
                this.addReceiver(id, importReceiver);
        	}
        }
        
        // The dispatcher is created only after all receivers are registered, and inbounds are
        // started last.
        this.dispatcher = new SoapMessageDispatcher(this);
        
        for (Iterator<IInbound> it = this.getInbounds().values().iterator(); it.hasNext();){
            IInbound inbound = it.next();
            inbound.start();
        }
    }

    public String getURL() {
        return this.url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public boolean isSensitive() {
        return this.sensitive;
    }

    public void setSensitive(boolean sensitive) {
        this.sensitive = sensitive;
    }

    public WSDLUtil getWSDLBean() {
        if (this.wsdlBean == null) {
            this.wsdlBean = new WSDLUtil(this);
        }
        return wsdlBean;
    }

    public MessageChannel getRequstChannel() {
        return this.requestChannel;
    }

    public void setRequestChannel(MessageChannel requestChannel) {
        this.requestChannel = requestChannel;
    }

    public MessageChannel getReplyChannel() {
        return this.replyChannel;
    }

    public void setReplyChannel(MessageChannel replyChannel) {
        this.replyChannel = replyChannel;
    }

    class Dispatcher_RequestHandler implements MessageHandler {
        public void handleMessage(Message<?> message) throws MessageRejectedException,
                MessageHandlingException, MessageDeliveryException {

            boolean ok = false;

            // A non-null operation selects one of the first two branches; only when it is null
            // does the request path decide whether an import document is wanted.
            String operation = dispatcher.getOperationName(message);
            if (operation != null && operation.equals(OPER_GET_WSDL)) {
                handleGetWSDL(message);
                ok = true;
            } else if (operation != null) {
            	  Map<String, IInbound> inbounds = getInbounds();
                  for (Map.Entry<String, IInbound> entry : inbounds.entrySet()) {
                      IWebServiceInbound inbound = (IWebServiceInbound) entry.getValue();
                      if (isSensitive() && !operation.equals(inbound.getOperation())) {
                          continue;
                      }
                      MessageChannel channel = inbound.getIncomingRequestChannel();
                      // The forwarded message keeps the payload and headers and gets the target
                      // channel name and the operation.
                      Message<?> newMessage = buildMessage(message, ((IESBMessageChannel) channel).getName(), operation);
                      channel.send(newMessage);
                      ok = true;
                      break;
                  }
			} else if (message.getPayload() instanceof DefaultMessagePayload) {
					DefaultMessagePayload payload = (DefaultMessagePayload) message.getPayload();
					String urlPath=(String) ((Map)payload.getProtocolHeaders()).get("$tip_pathInfo");
				
					// Any path containing ".wsdl" or ".xsd" is served as an import document named
					// by the text after the last slash, e.g. "/orderService/Order_types.xsd" gives
					// "Order_types.xsd".
					if(urlPath !=null && (urlPath.lastIndexOf(".wsdl")!=-1 || urlPath.lastIndexOf(".xsd")!=-1)){
						String name=urlPath.substring(urlPath.lastIndexOf("/")+1, urlPath.length());
						handleGetWSDLImport(message,name);
						ok=true;
					}
					if(!ok){ 
						logger.info("this url is "+urlPath);
					}
	        }

            // Reached for an unmatched operation, a null operation with no import path, or a
            // payload that is not a DefaultMessagePayload; the caller gets a SOAP fault rather
            // than no reply.
            if (!ok) {
                StringBuffer info = new StringBuffer("Error occured when dispatcher message ");
                info.append("at proxy web service, can't find match inbound.");
                info.append("The operation parsed from message is [").append(operation).append(
                        "]");
                logger.error(info.toString());
                Message<?> newMessage = buildErrorMessage(message, info.toString());
                getReplyChannel().send(newMessage);
            }
        }
    }

    /**
     * Copies the original message and adds only the routing headers, so the inbound sees the same
     * payload.
     */
    private Message<?> buildMessage(Message<?> message, String requestChannelId, String operation) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        MessageBuilder<?> messageBuilder = MessageBuilder.fromMessage(message);
        messageBuilder.setHeader(Constants.REQUEST_CHANNEL, requestChannelId);
        messageBuilder.setHeader(Constants.SOAP_OPERATION, operation);
        return messageBuilder.build();
    }

    /**
     * Builds a SOAP 1.1 fault carrying the error text and keeps the message, protocol and system
     * headers of the original payload, which must be an ITipMessagePayload.
     */
    private Message<?> buildErrorMessage(Message<?> message, String errorInfo) {
        ITipMessagePayload payload = (ITipMessagePayload) message.getPayload();

        String newContent = SoapMessageUtils.buildSOAPMessageWithFault11(errorInfo,null);

        TipMessageBuilder<String> builder = TipMessageBuilder.withPayload(newContent);
        builder.setMessageHeaders(payload.getMessageHeaders());
        builder.setProtocolHeaders(payload.getProtocolHeaders());
        for (Map.Entry<String, Object> entry : payload.getSystemHeaders().entrySet()) {
            builder.setSystemHeader(entry.getKey(), entry.getValue());
        }
        // Set after the copy loop so it overrides any copied encoding header.
        builder.setSystemHeader("$tip_message_encoding", "UTF-8");

        @SuppressWarnings({"unchecked", "rawtypes"})
        MessageBuilder<?> messageBuilder = MessageBuilder.withPayload(builder.build());
        // The fault is routed by putting the original ERROR_CHANNEL value into REQUEST_CHANNEL.
        // The loop below skips the routing keys so this value is not overwritten, and it skips id
        // and timestamp so the builder generates new ones.
        messageBuilder.setHeader(Constants.REQUEST_CHANNEL, message
                .getHeaders().get(Constants.ERROR_CHANNEL));
        for (Map.Entry<String, Object> header : message.getHeaders().entrySet()) {
            String key = header.getKey();
            if (!key.equals(Constants.REQUEST_CHANNEL)
                    && !key.equals(Constants.REPLY_CHANNEL)
                    && !key.equals(Constants.ERROR_CHANNEL)
                    && !key.equals("id") && !key.equals("timestamp")) {
                messageBuilder.setHeader(key, header.getValue());
            }
        }

        return messageBuilder.build();
    }

    private synchronized void handleGetWSDL(Message<?> message) {
        ITipMessagePayload payload = (ITipMessagePayload) message.getPayload();

        Map<?,?> map = (Map<?, ?>) payload.getProtocolHeaders();
        String protocol = "";
        if (map.containsKey("$http_protocol")) {
            protocol = map.get("$http_protocol").toString();
            if(protocol!=null && protocol.indexOf("/")>-1){
        		protocol=protocol.split("/")[0];
        	}
        } else{
        	protocol="http";
        }

    	
        String newAddress = protocol + "://" + map.get("Host")
                + (url.startsWith("/") ? url : ("/" + url));
        
        

        try {
            // Any failure here or while sending is caught below and turned into a fault reply.
            String content = getWSDLBean().getNewWSDLContent(newAddress);

            TipMessageBuilder<String> builder = TipMessageBuilder.withPayload(content);
            builder.setProtocolHeaders(payload.getProtocolHeaders());
            Map<String, Object> sysHeaders = payload.getSystemHeaders();
            for (Map.Entry<String, Object> entry : sysHeaders.entrySet()) {
                builder.setSystemHeader(entry.getKey(), entry.getValue());
            }

            ITipMessagePayload returnPayload = builder.build();

            MessageBuilder<ITipMessagePayload> messageBuilder = MessageBuilder
                    .withPayload(returnPayload);
            // The reply is routed by copying the original REPLY_CHANNEL value into
            // REQUEST_CHANNEL; setHeaderIfAbsent in the loop keeps that value while copying the
            // other headers.
            messageBuilder.setHeader(Constants.REQUEST_CHANNEL, message
                    .getHeaders().get(Constants.REPLY_CHANNEL));

            for (Map.Entry<String, Object> entry : message.getHeaders().entrySet()) {
                if (!entry.getKey().equals("timestamp") && !entry.getKey().equals("id")) {
                    messageBuilder.setHeaderIfAbsent(entry.getKey(), entry.getValue());
                }
            }

            Message<?> replyMessage = messageBuilder.build();

            getReplyChannel().send(replyMessage);

        } catch (Throwable e) {
            logger.error("Error occured when handle ?wsdl request in ws inbound.", e);
            getReplyChannel().send(buildErrorMessage(message, String.valueOf(e)));
        }

    }
    
    
    /**
     * Same flow as handleGetWSDL, but it passes the requested file name to the bean. The
     * "$http_protocol" header is read here with no "http" fallback.
     */
    private   void handleGetWSDLImport(Message<?> message,String name) {
    	
        ITipMessagePayload payload = (ITipMessagePayload) message.getPayload();
        Map<?,?> map = (Map<?, ?>) payload.getProtocolHeaders();
        String protocol = map.get("$http_protocol").toString();
        
        if(protocol.indexOf("/")>-1){
    		protocol=protocol.split("/")[0];
    	}
        
        String newAddress = protocol + "://" + map.get("Host")
                + (url.startsWith("/") ? url : ("/" + url));
        
        

        try {
            String content = getWSDLBean().getNewWSDLImportContent(newAddress,name);

            TipMessageBuilder<String> builder = TipMessageBuilder.withPayload(content);
            builder.setProtocolHeaders(payload.getProtocolHeaders());
            Map<String, Object> sysHeaders = payload.getSystemHeaders();
            for (Map.Entry<String, Object> entry : sysHeaders.entrySet()) {
                builder.setSystemHeader(entry.getKey(), entry.getValue());
            }

            ITipMessagePayload returnPayload = builder.build();

            MessageBuilder<ITipMessagePayload> messageBuilder = MessageBuilder
                    .withPayload(returnPayload);
            messageBuilder.setHeader(Constants.REQUEST_CHANNEL, message
                    .getHeaders().get(Constants.REPLY_CHANNEL));

            for (Map.Entry<String, Object> entry : message.getHeaders().entrySet()) {
                if (!"timestamp".equals(entry.getKey()) && !"id".equals(entry.getKey())) {
                    messageBuilder.setHeaderIfAbsent(entry.getKey(), entry.getValue());
                }
            }

            Message<?> replyMessage = messageBuilder.build();

            getReplyChannel().send(replyMessage);

        } catch (Throwable e) {
            logger.error("Error occured when handle ?wsdl request in ws inbound.", e);
            getReplyChannel().send(buildErrorMessage(message, String.valueOf(e)));
        }

    }

	public SoapMessageDispatcher getDispatcher() {
		return dispatcher;
	}

	/**
	 * The proxy is served under its URL.
	 */
	public TipMapping getTipMapping() {
		return new TipMapping(getURL());
	}

	/**
	 * Any inbound takes the request: it goes to the dispatcher, which picks the inbound of its
	 * operation.
	 */
	public IInbound resolver(ITransportContext context) {
		Iterator<IInbound> it = getInbounds().values().iterator();
		// Returns null when the proxy has no inbounds.
		return it.hasNext() ? it.next() : null;
	}

}
