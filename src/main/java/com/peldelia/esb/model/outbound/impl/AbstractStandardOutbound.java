package com.peldelia.esb.model.outbound.impl;

import com.peldelia.esb.common.Messages;
import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.model.Constants;
import com.peldelia.esb.model.DefaultMessagePacker;
import com.peldelia.esb.model.DefaultTimeoutResourceManager;
import com.peldelia.esb.model.IInterceptor;
import com.peldelia.esb.model.IInterceptor4Service;
import com.peldelia.esb.model.IInterceptorChain;
import com.peldelia.esb.model.IInterceptorChainManager;
import com.peldelia.esb.model.IMessagePacker;
import com.peldelia.esb.model.IMessageSender;
import com.peldelia.esb.model.ITimeoutResource;
import com.peldelia.esb.model.ITimeoutResourceManager;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.model.channel.IESBMessageChannel;
import com.peldelia.esb.model.channel.MessageChannelTemplate;
import com.peldelia.esb.model.outbound.IOutbound;
import com.peldelia.esb.model.util.Utils;

import java.util.List;
import java.util.Map;

import org.springframework.integration.MessageRejectedException;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHandlingException;
import org.springframework.messaging.MessageHeaders;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.Assert;

/**
 * Standard outbound lifecycle and routing. A request is packed and sent out. In gateway mode its
 * reply and error channel ids are kept under the continuation id so the later reply or error can
 * be routed back.
 */
public abstract class AbstractStandardOutbound extends AbstractOutbound {

	protected static final ILogger logger = LoggerFactory.getInstance().getLogger(AbstractStandardOutbound.class);
	
	private MessageHandler responseHandler = null;
	private MessageHandler requestHandler = null;
	private MessageHandler errorHandler = null;

	private final MessageChannelTemplate channelTemplate = new MessageChannelTemplate();
	
	private ITimeoutResourceManager<String> contextManager;
	/**
	 * The value is in milliseconds, so 500 * 1000 is 500000 ms, about 8.3 minutes, for each stored
	 * context. Subclasses can change it by overriding getMessageContextTimeout.
	 */
	private static long DEFAULT_TIMEOUT = 500 * 1000;
	
	private String messagePackerClassName;
	private IMessagePacker<IOutbound> packer = null;
	protected IMessageSender sender;

	public AbstractStandardOutbound() {
		contextManager = new DefaultTimeoutResourceManager<String>();
	}

	/**
	 * The channels are cast to SubscribableChannel, so the request channel, and in gateway mode
	 * the reply and error channels, must be subscribable and non-null before start, or the cast or
	 * call throws.
	 */
	public void start() {
		contextManager.startChecking(1000, getMessageContextTimeout());
		// The packer is created before the subscriptions, so no message meets a null packer. Any
		// failure to build the named class, including a null name, falls back to
		// DefaultMessagePacker.
		try {
			this.packer = Utils.createInstence(this.getMessagePackerClassName(), IMessagePacker.class);
		} catch (Throwable e) {
			logger.warn(Messages.format("no.message.packer", new Object[] { this.getMessagePackerClassName(), e }));
			this.packer = new DefaultMessagePacker();
		}
		requestHandler = new Outbound_RequestHandler();
		SubscribableChannel requestChannel = (SubscribableChannel) getIncomingRequestChannel();
		requestChannel.subscribe(requestHandler);
		
		if (isGateway()) {
			responseHandler = new Outbound_ResponseHandler();
			errorHandler = new Outbound_ErrorHandler();
			
			SubscribableChannel replyChannel = (SubscribableChannel) getIncomingReplyChannel();
			replyChannel.subscribe(responseHandler);
			
			SubscribableChannel errorChannel = (SubscribableChannel) getIncomingErrorChannel();
			errorChannel.subscribe(errorHandler);
		}
	}

	/**
	 * Uses the same isGateway test as start, so changing the flag between start and stop leaves
	 * handlers subscribed or unsubscribes ones that were never set.
	 */
	public void stop() {
		SubscribableChannel requestChannel = (SubscribableChannel) getIncomingRequestChannel();
		requestChannel.unsubscribe(requestHandler);
		
		if (isGateway()) {
			SubscribableChannel replyChannel = (SubscribableChannel) getIncomingReplyChannel();
			replyChannel.unsubscribe(responseHandler);
			
			SubscribableChannel errorChannel = (SubscribableChannel) getIncomingErrorChannel();
			errorChannel.unsubscribe(errorHandler);
			
			responseHandler = null;
			errorHandler = null;
		}
		contextManager.stopChecking();
		
		// Assumes all three chains exist in the manager. If any of them is absent,
		// clearInterceptorList is called on null.
		destoryInterceptors();
	}

	protected void send(Message<?> message, MessageChannel channel) throws Throwable {
		Assert.state(channel != null, "send is not supported, because no request channel has been configured");
		Assert.notNull(message, "message must not be null");
		// The template reports failure as false rather than throwing, so the failure is turned
		// into an exception here for the callers' catch blocks.
		boolean ok = this.channelTemplate.send(message, channel);
		if (!ok) {
			throw new MessageDeliveryException(message, "failed to send Message to channel");
		}
	}

	protected long getMessageContextTimeout() {
		return DEFAULT_TIMEOUT;
	}
	
	/**
	 * Gets the message sender.
	 * 
	 * @return The message sender.
	 */
	public IMessageSender getMessageSender() {
		return this.sender;
	}
	
	/**
	 * Handles the interceptor.
	 * 
	 * @param chainName The interceptor chain name.
	 * @param isBefore Whether handle the interceptor before the handling of oubound.
	 * @param message The message.
	 */
	protected void handleInterceptor(String chainName, boolean isBefore, Message<?> message) {
		// Only IInterceptor4Service items run, in list order. An exception from one interceptor is
		// logged and does not stop the others or the message.
		IInterceptorChainManager<Message<?>, IOutbound> manager = getInterceptorChainManager();
		IInterceptorChain<Message<?>, IOutbound> chain = manager.getInterceptorChain(chainName);
		if (chain != null) {
			List<IInterceptor<Message<?>, IOutbound>> list = chain.getInterceptorList();
			for (IInterceptor<Message<?>, IOutbound> item : list) {
				if (item instanceof IInterceptor4Service) {
					IInterceptor4Service<Message<?>, IOutbound> interceptor = (IInterceptor4Service<Message<?>, IOutbound>) item;
					try {
						if (isBefore) {
							interceptor.beforeHandle(message, this);
						} else {
							interceptor.afterHandle(message, this);
						}
					} catch (Exception e) {
						logger.error("Error occured when call interceptor.", e);
					}
				}
			}
		}
	}

	class Outbound_ResponseHandler implements MessageHandler {

		public void handleMessage(Message<?> message) throws MessageRejectedException, MessageHandlingException, MessageDeliveryException {
			try {
				// Handle the interceptor which was set on reply message.
				AbstractStandardOutbound.this.handleInterceptor(INTERCEPTOR_REPLY, true, message);
				
				// A reply is matched to its request only through the continuation id stored by
				// handleRequestMessage. A missing id or an expired or removed context ends in the
				// log.
				String continuationId = (String) message.getHeaders().get(Constants.CONTINUATION_ID);
				Outbound_ContextItem item = (Outbound_ContextItem) contextManager.getResourceById(continuationId);
				if (item == null) {
					throw new Exception("restore context error: id=" + continuationId);
				}		
				
				Message<?> newMessage = handleResponseMessage(message, item.getReplyChannelId());
				
				AbstractStandardOutbound.this.send(newMessage, AbstractStandardOutbound.this.getOutgoingReplyChannel());
				
				// The context is removed only after a successful send. If the send throws, the
				// entry stays until its timeout fires.
				contextManager.removeResource(continuationId);
				
				// Handle the interceptor which was set on reply message.
				AbstractStandardOutbound.this.handleInterceptor(INTERCEPTOR_REPLY, false, newMessage);
			} catch (Throwable e) {
				logger.error("Handle reply message error", e);
			}
		}
	}

	/**
	 * Builds a new reply message.
	 * 
	 * @param sourceMsg The incoming reply message.
	 * @param replyChannelId The reply channel id.
	 * 
	 * @return The new created message.
	 * @throws Exception
	 */
	protected Message<?> handleResponseMessage(Message<?> sourceMsg, String replyChannelId) throws Exception {
		ITipMessagePayload payload = packer.unpack((ITipMessagePayload) sourceMsg.getPayload(), this);
				
		MessageBuilder<ITipMessagePayload> builder = MessageBuilder.withPayload(payload);
		// setHeader comes before copyHeadersIfAbsent, so the restored reply channel id overrides
		// the incoming request-channel header.
		builder.setHeader(Constants.REQUEST_CHANNEL, replyChannelId);
		builder.copyHeadersIfAbsent(sourceMsg.getHeaders());
		return builder.build();
	}

	class Outbound_RequestHandler implements MessageHandler {

		public void handleMessage(Message<?> message) throws MessageRejectedException, MessageHandlingException, MessageDeliveryException {
			// Handle the interceptor which was set on request message.
			AbstractStandardOutbound.this.handleInterceptor(INTERCEPTOR_REQUEST, true, message);
			
			// Without a continuation id no reply could ever be matched, so the request is turned
			// straight into an error message on the outgoing error channel and is not packed.
			String cid = (String) message.getHeaders().get(Constants.CONTINUATION_ID);
			
			if (cid == null) {
				String warnMessage = "Continuation id can't be found in the message which received from outbound incoming request channel.";
				logger.error(warnMessage);

				boolean ok = AbstractStandardOutbound.this.channelTemplate.send(
						buildErrorMessage(message, warnMessage),
						getOutgoingErrorChannel());

				if (!ok) {
					throw new MessageDeliveryException(message, "failed to send Message to channel");
				}
				
				return;
			}
			
			try {
				Message<?> newMessage = handleRequestMessage(message, cid);
				
				// Handle the interceptor which was set on request message.
				AbstractStandardOutbound.this.handleInterceptor(INTERCEPTOR_REQUEST, false, newMessage);
				
				AbstractStandardOutbound.this.send(newMessage, getOutgoingRequestChannel());
			} catch (Throwable e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Builds a new request message.
	 * 
	 * @param message The incoming request message.
	 * @param cid The continuation id.
	 * 
	 * @return The new created message.
	 * @throws Exception
	 */
	protected Message<?> handleRequestMessage(Message<?> message, String cid) throws Exception {
		ITipMessagePayload payload = packer.pack((ITipMessagePayload) message.getPayload(), this);
		
		buildRequestPayloadAfterPack(payload);

		MessageBuilder<ITipMessagePayload> builder = MessageBuilder.withPayload(payload);
		// The context has to be stored before the send, because a reply could arrive on another
		// thread before send returns.
		if (this.isGateway()) {
			String errorChannel = (String) message.getHeaders().get(Constants.ERROR_CHANNEL);
			String replyChannel = (String) message.getHeaders().get(Constants.REPLY_CHANNEL);

			Outbound_ContextItem item = (Outbound_ContextItem) buildRequestContextItem();
			item.setErrorChannelId(errorChannel);
			item.setReplyChannelId(replyChannel);
			item.setTimeout(getMessageContextTimeout());
			item.setBeginTime(System.currentTimeMillis());
			contextManager.addResource(cid, item);

			// The caller's reply and error channels are replaced by this outbound's incoming ones,
			// so the endpoint answers here first. The originals stay only in the context item.
			builder.setHeader(Constants.ERROR_CHANNEL, ((IESBMessageChannel) getIncomingErrorChannel()).getName());
			builder.setHeader(Constants.REPLY_CHANNEL, ((IESBMessageChannel) getIncomingReplyChannel()).getName());
		}
		
		builder.setHeader("BusinessServiceId", getBusinessService().getId());
		builder.setHeader("OutboundId", getId());
		builder.setHeader(Constants.REQUEST_CHANNEL, ChannelUtil.getIncomingRequestChannel(getBusinessService().getEndpointId()));
		// Headers set above take precedence, and copyHeadersIfAbsent fills in only the ones not
		// yet set.
		builder.copyHeadersIfAbsent(message.getHeaders());
		return builder.build();
	}
	
	/**
	 * Builds the payload after the package.
	 * 
	 * @param payload The payload which was packaged.
	 */
	protected abstract void buildRequestPayloadAfterPack(ITipMessagePayload payload);

	class Outbound_ErrorHandler implements MessageHandler {

		public void handleMessage(Message<?> message) throws MessageRejectedException, MessageHandlingException, MessageDeliveryException {
			// Handle the interceptor which was set on error message.
			AbstractStandardOutbound.this.handleInterceptor(INTERCEPTOR_ERROR, true, message);
			
			String continuationId = (String) message.getHeaders().get(Constants.CONTINUATION_ID);
			
			try {
				// Unlike the reply path, a missing context here is logged and dropped instead of
				// thrown.
				Outbound_ContextItem item = (Outbound_ContextItem) contextManager.getResourceById(continuationId);
				if (item == null) {
					logger.error("Error occured when handle message from outbound incoming error channel. The context item is null, the message will be discard. cid [" + continuationId + "]");
					return;
				}
				
				Message<?> newMessage = handleErrorMessage(message, item.getErrorChannelId());

				AbstractStandardOutbound.this.send(newMessage, getOutgoingErrorChannel());

				contextManager.removeResource(continuationId);
				
				// Handle the interceptor which was set on error message.
				AbstractStandardOutbound.this.handleInterceptor(INTERCEPTOR_ERROR, false, newMessage);
			} catch (Throwable e) {
				logger.error("Error occurred during handling the error message from endpoint.", e);
			}
		}
	}

	/**
	 * Builds a new error message based on existed message.
	 * 
	 * @param message The existed message.
	 * @param errorChannel Error channel object.
	 * 
	 * @return The new created message.
	 */
	protected Message<?> handleErrorMessage(Message<?> message,
			String errorChannel) {
		ITipMessagePayload payload = buildErrorPayload((ITipMessagePayload) message.getPayload());

		MessageBuilder<ITipMessagePayload> builder = MessageBuilder.withPayload(payload);
		builder.setHeader(Constants.REQUEST_CHANNEL, errorChannel);
		builder.copyHeadersIfAbsent(message.getHeaders());
		return builder.build();
	}
	
	/**
	 * Builds a new error message from the original message.
	 *
	 * @param requestMessage The original request message which lead to the creation of the error message.
	 * @param errorMessage The error message.
	 */
	private Message<?> buildErrorMessage(Message<?> requestMessage, Object errorMessage) {
		MessageBuilder<?> builder = MessageBuilder.withPayload(errorMessage);
		builder.setHeader(Constants.CONTINUATION_ID, requestMessage.getHeaders().get(Constants.CONTINUATION_ID));
		builder.setHeader(Constants.REQUEST_CHANNEL, requestMessage.getHeaders().get(Constants.ERROR_CHANNEL));
		
		// Copy the headers from the request message exclude the headers for the error and reply channel.
		MessageHeaders headers = requestMessage.getHeaders();
		for (Map.Entry<String, Object> entry : headers.entrySet()) {
			String key = entry.getKey();
			// id and timestamp are skipped because MessageBuilder creates new ones, and the
			// request channel set above is kept. The continuation id is copied with the same value.
			if (key.equals(Constants.ERROR_CHANNEL) || key.equals(Constants.REPLY_CHANNEL) || key.equals(Constants.REQUEST_CHANNEL) || key.equals("id") || key.equals("timestamp")) {
				continue;
			} else {
				builder.setHeader(key, entry.getValue());
			}
		}
		
		return builder.build();
	}

	public class Outbound_ContextItem implements ITimeoutResource {

		private String replyChannelId;
		private String errorChannelId;
		/**
		 * -1 marks an item whose timeout and start time have not yet been set.
		 * handleRequestMessage sets both before storing the item.
		 */
		private long timeout = -1;
		private long beginTime = -1;

		public String getErrorChannelId() {
			return errorChannelId;
		}

		public String getReplyChannelId() {
			return replyChannelId;
		}

		public void setTimeout(long timeout) {
			this.timeout = timeout;
		}

		public void setBeginTime(long beginTime) {
			this.beginTime = beginTime;
		}

		public long getTimeout() {
			return this.timeout;
		}

		public long getBeginTime() {
			return this.beginTime;
		}

		public void setErrorChannelId(String errorChannelId) {
			this.errorChannelId = errorChannelId;
		}

		public void setReplyChannelId(String replyChannelId) {
			this.replyChannelId = replyChannelId;
		}

		/**
		 * On timeout the caller gets a plain text payload on the outgoing error channel, routed to
		 * the error channel id saved with the request.
		 */
		public void handleTimeout() {
			try {
				String message = "The message in outbound has time out.";
				MessageBuilder<String> builder = MessageBuilder.withPayload(message);
				builder.setHeader(Constants.REQUEST_CHANNEL, getErrorChannelId());
				send(builder.build(), getOutgoingErrorChannel());
			} catch (Throwable e) {
				logger.error("handle callback timeout error", e);
			}
		}
	}

	/**
	 * Builds a ContextItem based on one which used by request handler.
	 * 
	 * @return The new created ContextItem.
	 */
	protected Object buildRequestContextItem() {
		return new Outbound_ContextItem();
	}
	
	protected Object buildMessagePackerContext(Object context) {
		return context;
	}
	
	/**
	 * Builds the error payload.
	 * 
	 * @param payload The current payload.
	 * 
	 * @return The new error payload.
	 */
	protected abstract ITipMessagePayload buildErrorPayload(ITipMessagePayload payload);

	/**
	 * Gets the packer class name.
	 * 
	 * @return The packer class name.
	 */
	public String getMessagePackerClassName() {
		return messagePackerClassName;
	}

	/**
	 * Sets the packer class name.
	 * 
	 * @param messagePackerClassName The packer class name.
	 */
	public void setMessagePackerClassName(String messagePackerClassName) {
		this.messagePackerClassName = messagePackerClassName;
	}
	
	/**
	 * Destory/Clear the interceptor chain.
	 */
	private void destoryInterceptors() {
		// Destory the interceptor of request.
		this.getInterceptorChainManager().getInterceptorChain(INTERCEPTOR_REQUEST).clearInterceptorList();
		// Destory the interceptor of reply.
		this.getInterceptorChainManager().getInterceptorChain(INTERCEPTOR_REPLY).clearInterceptorList();
		// Destory the interceptor of error.
		this.getInterceptorChainManager().getInterceptorChain(INTERCEPTOR_ERROR).clearInterceptorList();
	}
	
}
