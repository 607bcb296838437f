/*
 * Runs the message flow of an inbound: start subscribes a request handler to the incoming request
 * channel, and for a gateway also reply and error handlers. Each request gets its system headers
 * tagged, is packed and is forwarded with its continuation id; a gateway first records the
 * caller's reply and error channel names in a context item keyed by that id, then points the
 * forwarded headers at its own incoming channels. Replies and errors coming back are matched to
 * that item by continuation id, unpacked, addressed to the caller's saved channel and sent out,
 * and then the item is removed. Interceptor chains run before and after each step, and stop undoes
 * the subscriptions and clears the chains.
 */
package com.peldelia.esb.model.inbound.impl;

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
import com.peldelia.esb.model.IMessagePacker;
import com.peldelia.esb.model.ITimeoutResource;
import com.peldelia.esb.model.ITimeoutResourceManager;
import com.peldelia.esb.model.channel.ChannelUtil;
import com.peldelia.esb.model.channel.IESBMessageChannel;
import com.peldelia.esb.model.channel.MessageChannelTemplate;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.util.Utils;

import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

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
 * 标准的inbound
 * 
 * 
 */
public abstract class AbstractStandardInbound extends AbstractInbound {

	/**
	 * 日志输出接口
	 */
	protected static final ILogger logger = LoggerFactory.getInstance().getLogger(AbstractStandardInbound.class);

	/**
	 * Set only when start runs on a gateway, and reset to null by stop; a non-gateway never
	 * subscribes one.
	 */
	private MessageHandler replyHandler = null;

	private MessageHandler requestHandler = null;

	/**
	 * Same lifecycle as replyHandler.
	 */
	private MessageHandler errorHandler = null;

	/**
	 * Shared by send and by the request handler's error paths, which call it directly.
	 */
	private final MessageChannelTemplate channelTemplate = new MessageChannelTemplate();

	/**
	 * Holds one Inbound_ContextItem per in-flight gateway request, keyed by continuation id; the
	 * reply, error and failed-request paths remove entries.
	 */
	private ITimeoutResourceManager<String> contextManager;

	/**
	 * Returned by getMessageContextTimeout unless a subclass overrides it; the same value goes to
	 * the checker started in start and to each context item's timeout.
	 */
	private static long DEFAULT_TIMEOUT = 500000;

	private String messagePackerClassName;
	
	/**
	 * Null until start runs, so the handle*Message methods depend on start having been called
	 * first.
	 */
	private IMessagePacker<IInbound> packer = null;

	public AbstractStandardInbound() {

		this.contextManager = new DefaultTimeoutResourceManager<String>();
	}

	/**
	 * Must run after the incoming channels, the gateway flag and the packer class name are set;
	 * each incoming channel it subscribes to must be a SubscribableChannel, or the cast throws
	 * ClassCastException.
	 */
	public void start() {
		contextManager.startChecking(1000, getMessageContextTimeout());
		// The packer is chosen before subscribing, so no message meets a null packer.
		try{
			// Any Throwable from creating the named class is logged and answered with
			// DefaultMessagePacker, so start does not fail here.
			this.packer= Utils.createInstence(getMessagePackerClassName(),IMessagePacker.class);
		}catch(Throwable e){
			logger.warn(Messages.format("no.message.packer", new Object[]{getMessagePackerClassName(),e}));
			this.packer = new DefaultMessagePacker();
		}
		requestHandler = new Inbound_RequestHandler();
		SubscribableChannel requestChannel = (SubscribableChannel) getIncomingRequestChannel();
		requestChannel.subscribe(requestHandler);

		// 网关需要 replyHandler 和 errorHandler，否则为 null
		if (isGateway()) {
			replyHandler = new Inbound_ReplyHandler();
			errorHandler = new Inbound_ErrorHandler();
			SubscribableChannel replyChannel = (SubscribableChannel) getIncomingReplyChannel();
			replyChannel.subscribe(replyHandler);
			
			SubscribableChannel errorChannel = (SubscribableChannel) getIncomingErrorChannel();
			errorChannel.subscribe(errorHandler);
		}
	}

	/**
	 * Each unsubscribe is guarded by a null check, so a handler that start never created is not
	 * passed to the channel; the context checker is stopped and the interceptor chains are cleared
	 * afterwards.
	 */
	public void stop() {
		SubscribableChannel requestChannel = (SubscribableChannel) getIncomingRequestChannel();
		if (null != requestHandler) {
			requestChannel.unsubscribe(requestHandler);
		}

		if (isGateway()) {
			SubscribableChannel replyChannel = (SubscribableChannel) getIncomingReplyChannel();
			if (null != replyHandler) {
				replyChannel.unsubscribe(replyHandler);
			}
			SubscribableChannel errorChannel = (SubscribableChannel) getIncomingErrorChannel();
			if (null != errorHandler) {
				errorChannel.unsubscribe(errorHandler);
			}
			replyHandler = null;
			errorHandler = null;
		}
		contextManager.stopChecking();
		destoryInterceptors();
	}

	/**
	 * Throws IllegalStateException for a null channel, IllegalArgumentException for a null
	 * message, and MessageDeliveryException when the template reports the send did not succeed, so
	 * callers see every failure as an exception.
	 */
	protected void send(Message<?> message, MessageChannel channel) throws Throwable {
		Assert.state(channel != null, "send is not supported, because no request channel has been configured");
		Assert.notNull(message, "message must not be null");
		boolean sent = this.channelTemplate.send(message, channel);
		if (!sent) {
			throw new MessageDeliveryException(message, "Failed to send message to outgoing channel in inbound.");
		}
	}

	/**
	 * 请求上下文的超时时间
	 * 
	 * @return
	 */
	protected long getMessageContextTimeout() {
		// Subclasses may override; the value goes both to the context manager's checker and to
		// every new context item.
		return DEFAULT_TIMEOUT;
	}

	/**
	 * Handles replies coming back to a gateway: the continuation id header selects the stored
	 * context, and the reply is re-addressed to the caller's reply channel saved there.
	 */
	class Inbound_ReplyHandler implements MessageHandler {

		public void handleMessage(Message<?> message) throws MessageRejectedException, MessageHandlingException, MessageDeliveryException {
			try {
				// The before-pass result is not examined, so an interceptor returning a negative
				// value does not stop the reply.
				handleInterceptor(INTERCEPTOR_REPLY, true, message);

				String continuationId = (String) message.getHeaders().get(Constants.CONTINUATION_ID);
				Inbound_ContextItem item = (Inbound_ContextItem) contextManager.getResourceById(continuationId);
				// No context means the id was never stored or its entry was already removed; the
				// reply is logged and dropped.
				if (item == null) {
					logger.error("Error occured when handle message from inbound incoming reply channel. The context item is null, the message will be discard. cid [" + continuationId + "]");
					return;
				}

				Message<?> newMessage = handleReplyMessage(message, item.getReplyChannel());

				send(newMessage, getOutgoingReplyChannel());

				// Removed only after the send succeeds; if send throws, the catch below logs it
				// and the entry stays in the manager.
				contextManager.removeResource(continuationId);

				handleInterceptor(INTERCEPTOR_REPLY, false, newMessage);
			} catch (Throwable e) {
				// Failures from the packer or the send end here and are only logged, so nothing
				// propagates to the channel that delivered the reply.
				logger.error("Handle reply message error", e);
			}
		}

	}

	/**
	 * 处理返回消息
	 * 
	 * @param msg
	 * @return
	 * @throws Exception 
	 */
	protected Message<?> handleReplyMessage(Message<?> msg, String replyChannel) throws Exception {	
		
		// The cast requires the reply payload to be an ITipMessagePayload, otherwise
		// ClassCastException reaches the reply handler.
		ITipMessagePayload payload = packer.unpack((ITipMessagePayload) msg.getPayload(),buildMessagePackerContext(this));
		MessageBuilder<ITipMessagePayload> builder = MessageBuilder.withPayload(payload);
		// Set before copyHeadersIfAbsent, so the caller's reply channel id replaces the incoming
		// REQUEST_CHANNEL value while the other incoming headers are kept.
		builder.setHeader(Constants.REQUEST_CHANNEL, replyChannel);
		builder.copyHeadersIfAbsent(msg.getHeaders());

		return builder.build();
	}

	/**
	 * 执行拦截链。某个拦截器返回负值时立即返回该值，否则返回 0。
	 * 
	 * @param type
	 * @param isBefore
	 * @param message
	 * @return
	 */
	protected int handleInterceptor(String type, boolean isBefore, Message<?> message) {
		// A type with no chain skips the loop and yields 0.
		IInterceptorChain<Message<?>, IInbound> chain = getInterceptorChainManager().getInterceptorChain(type);
		if (chain != null) {
			List<IInterceptor<Message<?>, IInbound>> list = chain.getInterceptorList();
			for (IInterceptor<Message<?>, IInbound> item : list) {
				// Entries that are not IInterceptor4Service are skipped without being called.
				if (item instanceof IInterceptor4Service) {
					IInterceptor4Service<Message<?>, IInbound> interceptor = (IInterceptor4Service<Message<?>, IInbound>) item;
					try {
						int ret = 0;
						if (isBefore) {
							ret = interceptor.beforeHandle(message, this);
						} else {
							ret = interceptor.afterHandle(message, this);
						}
						// The first negative result ends the loop and is returned, so later
						// interceptors are not called; for results 0, -2, -1 the method returns -2
						// after two calls.
						if (ret <= -1) {
							return ret;
						}
					} catch (Exception e) {
						// An interceptor that throws is logged and the loop goes on to the next
						// one, as if it had returned 0.
						logger.error("Error occured when call interceptor.", e);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Handles every request on the incoming request channel; a message without a continuation id
	 * becomes an error message and is not forwarded.
	 */
	class Inbound_RequestHandler implements MessageHandler {

		public void handleMessage(Message<?> message) throws MessageRejectedException, MessageHandlingException, MessageDeliveryException {
			// 执行进入拦截器
			int ret=handleInterceptor(INTERCEPTOR_REQUEST, true, message);

			// The continuation id ties this request to later reply and error messages and to its
			// context item.
			String cid = (String) message.getHeaders().get(Constants.CONTINUATION_ID);
			if (cid == null) {
				String warnMessage = "Continuation id can't be found in the message which received from inbound incoming request channel [" + getId() + "], the message will be discard.";
				logger.error(warnMessage);

				// Sent with the template directly; a false result becomes a
				// MessageDeliveryException thrown from the handler.
				boolean isSended = channelTemplate.send(buildErrorMessage(message, warnMessage), getOutgoingErrorChannel());
				if (isSended == false) {
					throw new MessageDeliveryException(message, "failed to send Message to channel");
				}
				return;
			}
			try {
				Message<?> newMessage = handleRequestMessage(message, cid);

				// 执行流出拦截器
				ret = handleInterceptor(INTERCEPTOR_REQUEST, false, newMessage);
				// Only the after-pass result is checked, so a negative value here keeps the packed
				// message from being sent onward.
				if (ret <= -1) {
					return;
				}
				// A null result, possible from an override of handleRequestMessage, skips
				// forwarding without an error.
				if (newMessage != null) {
					send(newMessage, getOutgoingRequestChannel());
				}
			} catch (Throwable e) {
				logger.error(e);
				// The caller is told at once instead of waiting for its context to time out.
				contextManager.removeResource(cid);
				// The send result is ignored here, so a failure to deliver this error message is
				// not reported further.
				channelTemplate.send(buildErrorMessage(message, e.getMessage()), getOutgoingErrorChannel());
			}
		}
	}

	/*
	 * 处理请求消息
	 */
	protected Message<?> handleRequestMessage(Message<?> message, String cid) throws Exception {
		// The incoming payload object itself gains the proxy service and inbound ids in its system
		// headers before packing; getProxyService must be set or this throws NullPointerException.
		ITipMessagePayload tipMessagePayload = (ITipMessagePayload) message.getPayload();
		tipMessagePayload.getSystemHeaders().put(Constants.PROXY_SERVICE_ID, getProxyService().getId());
		tipMessagePayload.getSystemHeaders().put(Constants.INBOUND_ID, getId());
		
		ITipMessagePayload payload = packer.pack(tipMessagePayload,buildMessagePackerContext(this));
		
		MessageBuilder<ITipMessagePayload> builder = MessageBuilder.withPayload(payload);
		if (isGateway()) {
			// These are the caller's own channel names, read before the headers below replace them
			// with this inbound's channels.
			String errorChannel = (String) message.getHeaders().get(Constants.ERROR_CHANNEL);
			String replyChannel = (String) message.getHeaders().get(Constants.REPLY_CHANNEL);
			// Fails with ClassCastException if buildRequestContextItem returns another type.
			Inbound_ContextItem item = (Inbound_ContextItem) buildRequestContextItem();
			item.setErrorChannelId(errorChannel);
			item.setReplyChannelId(replyChannel);
			item.setTimeout(getMessageContextTimeout());
			item.setBeginTime(System.currentTimeMillis());
			// Stored before the message is sent; if forwarding fails, the request handler removes it.
			item.setContinuationId(cid);
			contextManager.addResource(cid, item);

			// Pointing the error and reply headers at this inbound's incoming channels makes
			// downstream services answer here, where the stored item restores the caller's
			// channels; both channels must be IESBMessageChannel instances.
			builder.setHeader(Constants.ERROR_CHANNEL, ((IESBMessageChannel) getIncomingErrorChannel()).getName());
			builder.setHeader(Constants.REPLY_CHANNEL, ((IESBMessageChannel) getIncomingReplyChannel()).getName());
		}

		// Set explicitly before copyHeadersIfAbsent, so these values win over incoming ones; for a
		// non-gateway the caller's error and reply channel headers pass through unchanged.
		builder.setHeader(Constants.CONTINUATION_ID, cid);
		// Routes the message to the incoming request channel that ChannelUtil derives from the
		// next service id.
		builder.setHeader(Constants.REQUEST_CHANNEL, ChannelUtil.getIncomingRequestChannel(getNextService()));
		builder.setHeader(Constants.REQUEST_ID, message.getHeaders().get(Constants.REQUEST_ID));
		builder.copyHeadersIfAbsent(message.getHeaders());

		return builder.build();
	}

	/**
	 * Mirror of the reply handler for error messages: the caller's stored error channel id becomes
	 * the target, and the context entry is removed only after a successful send.
	 */
	class Inbound_ErrorHandler implements MessageHandler {

		public void handleMessage(Message<?> message) throws MessageRejectedException, MessageHandlingException, MessageDeliveryException {
			// 错误处理 执行进入拦截器
			handleInterceptor(INTERCEPTOR_ERROR, true, message);

			// A missing header gives a null id, which is passed to the context manager as it is.
			String continuationId = (String) message.getHeaders().get(Constants.CONTINUATION_ID);
			try {
				Inbound_ContextItem item = (Inbound_ContextItem) contextManager.getResourceById(continuationId);
				if (item == null) {
					logger.error("Error occured when handle message from inbound incoming error channel. The context item is null, the message will be discard. cid [" + continuationId + "]");
					return;
				}
				Message<?> newMessage = handleErrorMessage(message, item.getErrorChannelId());

				send(newMessage, getOutgoingErrorChannel());

				// Left in place when send throws, since the catch skips this line.
				contextManager.removeResource(continuationId);

				// 执行流出拦截器
				handleInterceptor(INTERCEPTOR_ERROR, false, newMessage);

			} catch (Throwable e) {
				logger.error("Error occurred during handling the error message get from Mediation.", e);
			}
		}

	}

	/**
	 * 处理错误消息
	 * 
	 * @param message
	 * @param errorChannel
	 * @return
	 * @throws Exception
	 */
	protected Message<?> handleErrorMessage(Message<?> message, String errorChannel) throws Exception {
		
		// Needs an ITipMessagePayload payload; anything else fails the cast and is logged by the
		// error handler.
		ITipMessagePayload payload = packer.unpack((ITipMessagePayload) message.getPayload(),this);
		MessageBuilder<ITipMessagePayload> builder = MessageBuilder.withPayload(payload);
		builder.setHeader(Constants.REQUEST_CHANNEL, errorChannel);
		builder.setHeader(Constants.CONTINUATION_ID, message.getHeaders().get(Constants.CONTINUATION_ID));

		MessageHeaders headers = message.getHeaders();
		Set<Entry<String, Object>> entrys = headers.entrySet();
		// The skip list keeps the REQUEST_CHANNEL and CONTINUATION_ID values just set from being
		// overwritten, drops the gateway's own error and reply channel names, and leaves id and
		// timestamp to the new message.
		for (Entry<String, Object> entry : entrys) {
			String key = entry.getKey();
			/* 屏蔽 channel 类型 header，屏蔽 消息Id， 屏蔽$tip.continuationId */
			if (key.equals(Constants.ERROR_CHANNEL) || key.equals(Constants.REPLY_CHANNEL) || key.equals(Constants.REQUEST_CHANNEL) || key.equals("id") || key.equals("timestamp") || key.equals(Constants.CONTINUATION_ID)) {
				continue;
			}
			builder.setHeader(key, entry.getValue());
		}
		return builder.build();
	}

	/**
	 * @param errorMessageContent
	 * @return
	 */
	private Message<?> buildErrorMessage(Message<?> requestMessage, Object errorMessageContent) {
		// The payload is the error text itself, not a packed ITipMessagePayload.
		MessageBuilder<?> builder = MessageBuilder.withPayload(errorMessageContent);
		builder.setHeader(Constants.CONTINUATION_ID, requestMessage.getHeaders().get(Constants.CONTINUATION_ID));

		MessageHeaders headers = requestMessage.getHeaders();
		Set<Entry<String, Object>> entrys = headers.entrySet();
		// CONTINUATION_ID and REQUEST_CHANNEL are copied too; the request channel value is then
		// replaced below.
		for (Entry<String, Object> entry : entrys) {
			String key = entry.getKey();
			/* 屏蔽 error/reply channel header，屏蔽 消息Id 和时间戳 */
			if (key.equals(Constants.ERROR_CHANNEL) || key.equals(Constants.REPLY_CHANNEL) || key.equals("id") || key.equals("timestamp")) {
				continue;
			}
			builder.setHeader(key, entry.getValue());
		}
		// Set last so it overrides the copied request channel: the error goes to whatever channel
		// name the request carried as its error channel.
		builder.setHeader(Constants.REQUEST_CHANNEL, requestMessage.getHeaders().get(Constants.ERROR_CHANNEL));
		return builder.build();
	}

	/**
	 * Context stored per gateway request; as an inner class it can reach the outer inbound's send
	 * and outgoing error channel when it times out.
	 */
	public class Inbound_ContextItem implements ITimeoutResource {

		private String replyChannelId;

		private String errorChannelId;

		/**
		 * 超时时间
		 */
		private long timeout = -1;

		/**
		 * Like timeout, stays -1 until handleRequestMessage sets it, here to
		 * System.currentTimeMillis().
		 */
		private long beginTime = -1;

		/**
		 * Copied into the timeout error message so the caller can match it to its request.
		 */
		private String continuationId;

		public void setContinuationId(String continuationId) {
			this.continuationId = continuationId;
		}

		/**
		 * @return the errorChannel
		 */
		public String getErrorChannelId() {
			return errorChannelId;
		}

		/**
		 * @return the replyChannel
		 */
		public String getReplyChannel() {
			// Returns the caller's reply channel name saved at request time.
			return replyChannelId;
		}

		/**
		 * @param timeout
		 *            the timeout to set
		 */
		public void setTimeout(long timeout) {
			this.timeout = timeout;
		}

		/**
		 * @param beginTime
		 *            the beginTime to set
		 */
		public void setBeginTime(long beginTime) {
			this.beginTime = beginTime;
		}

		public long getTimeout() {
			return timeout;
		}

		public long getBeginTime() {
			return beginTime;
		}

		/**
		 * 此id是生成的channel id
		 * 
		 * @param errorChannelId
		 */
		public void setErrorChannelId(String errorChannelId) {
			this.errorChannelId = errorChannelId;
		}

		/**
		 * 此id是生成的channel id
		 * 
		 * @param replyChannelId
		 */
		public void setReplyChannelId(String replyChannelId) {
			this.replyChannelId = replyChannelId;
		}

		/**
		 * Sends a plain text payload with the continuation id to the caller's error channel.
		 */
		public void handleTimeout() {
			// Errors, including those from send's assertions, are logged and not rethrown to
			// whatever triggered the timeout.
			try {
				String message = "The message in inbound has time out.";
				MessageBuilder<?> builder = MessageBuilder.withPayload(message);
				builder.setHeader(Constants.REQUEST_CHANNEL, getErrorChannelId());
				builder.setHeader(Constants.CONTINUATION_ID, continuationId);
				// Goes out on the outgoing error channel with REQUEST_CHANNEL set to the caller's
				// error channel, the same route handleErrorMessage uses.
				send(builder.build(), getOutgoingErrorChannel());
			} catch (Throwable e) {
				logger.error("handle callback timeout error", e);
			}
		}

	}

	@Override
	public String getMessagePackerClassName() {
		return messagePackerClassName;
	}

	@Override
	public void setMessagePackerClassName(String messagePackerClassName) {
		this.messagePackerClassName = messagePackerClassName;
	}

	/**
	 * 填制返回上下文情景
	 */
	protected Object buildRequestContextItem() {
		// Overrides may return a subclass to carry more context, but it must stay an
		// Inbound_ContextItem because handleRequestMessage casts the result.
		return new Inbound_ContextItem();
	}

	/**
	 * 构建消息打包上下文
	 * 
	 * @return
	 */
	protected IInbound buildMessagePackerContext(IInbound context){
		// Identity hook used by the request and reply paths to choose the context passed to the
		// packer; the error path passes this directly.
		return context;
	}

	/**
	 * 删除 入站拦截器
	 */
	private void destoryInterceptors() {
		// Called at the end of stop, so interceptors must be registered again before the inbound
		// is restarted.
		this.getInterceptorChainManager().getInterceptorChain(INTERCEPTOR_REQUEST).clearInterceptorList();
		this.getInterceptorChainManager().getInterceptorChain(INTERCEPTOR_REPLY).clearInterceptorList();
		this.getInterceptorChainManager().getInterceptorChain(INTERCEPTOR_ERROR).clearInterceptorList();
	}
	
}
