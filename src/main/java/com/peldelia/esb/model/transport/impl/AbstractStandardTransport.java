/*
 * Moves Spring Messages between a transport and its channels, packing outgoing payloads and
 * unpacking incoming ones with a pluggable packer. start must run first: it resolves the packer
 * from the configured class name, falling back to DefaultMessagePacker, and for gateways
 * subscribes the reply and error handlers. An outgoing message passes the request chain's
 * before-handle, is packed and sent on the request channel, then passes that chain's after-handle.
 * Incoming reply and error messages pass their chain's before-handle, are unpacked and go to the
 * subclass's handleReply or handleError; stop unsubscribes and empties all three chains.
 */
package com.peldelia.esb.model.transport.impl;

import com.peldelia.esb.common.Messages;
import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.model.DefaultMessagePacker;
import com.peldelia.esb.model.IInterceptor;
import com.peldelia.esb.model.IInterceptor4Service;
import com.peldelia.esb.model.IInterceptorChain;
import com.peldelia.esb.model.IMessagePacker;
import com.peldelia.esb.model.channel.MessageChannelTemplate;
import com.peldelia.esb.model.transport.ITransport;
import com.peldelia.esb.model.util.Utils;

import java.util.List;

import org.springframework.integration.MessageRejectedException;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageDeliveryException;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHandlingException;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.util.Assert;

public abstract class AbstractStandardTransport extends
		AbstractTransport<Message<?>> {

	protected static final ILogger logger = LoggerFactory.getInstance()
			.getLogger(AbstractStandardTransport.class);

	/**
	 * Stays null until start runs; packMessage and unpackMessage both use it, so send and the
	 * reply and error paths depend on start having been called.
	 */
	@SuppressWarnings("rawtypes")
	private IMessagePacker<ITransport> packer = null;

	protected final MessageChannelTemplate channelTemplate = new MessageChannelTemplate();

	/**
	 * Kept as fields so that the same handler instances subscribed in start are the ones
	 * unsubscribed in stop.
	 */
	private MessageHandler replyHandler = new Transport_ReplyHandler();

	private MessageHandler errorHandler = new Transport_ErrorHandler();

	@SuppressWarnings("unchecked")
	public void start() {
		// The casts require the reply and error channels to be SubscribableChannel instances;
		// otherwise start throws ClassCastException.
		if (this.isGateway()) {
			SubscribableChannel replyChannel = (SubscribableChannel) this
					.getReplyChannel();
			replyChannel.subscribe(replyHandler);
			SubscribableChannel errorChannel = (SubscribableChannel) this
					.getErrorChannel();
			errorChannel.subscribe(errorHandler);
		}
		// Any Throwable from loading, such as a blank class name or a class of the wrong type, is
		// logged as a warning and replaced by the default packer, so start still completes.
		try {
			packer = Utils.createInstence(this.getMessagePackerClassName(),
					IMessagePacker.class);
		} catch (Throwable e) {
			logger.warn(Messages.format("no.message.packer",
					new Object[] { this.getMessagePackerClassName(), e }));
			packer = new DefaultMessagePacker();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void stop() {
		if (this.isGateway()) {
			SubscribableChannel replyChannel = (SubscribableChannel) this
					.getReplyChannel();
			replyChannel.unsubscribe(replyHandler);
			SubscribableChannel errorChannel = (SubscribableChannel) this
					.getErrorChannel();
			errorChannel.unsubscribe(errorHandler);
		}

		// After stop the chains are empty, so a restarted transport runs no interceptors until new
		// ones are added.
		destoryInterceptors();
	}

	/**
	 * Runs the service interceptors of the given chain; a negative result
	 * from any interceptor stops the chain and is returned.
	 */
	@SuppressWarnings("unchecked")
	protected int handleInterceptor(String type, boolean isBefore,
			Message<?> message) {
		IInterceptorChain<Message<?>, ITransport> chain = this
				.getInterceptorChainManager().getInterceptorChain(type);
		if (chain != null) {
			List<IInterceptor<Message<?>, ITransport>> list = chain
					.getInterceptorList();
			for (IInterceptor<Message<?>, ITransport> item : list) {
				// Plain interceptors in the list are skipped; only service interceptors take part.
				if (!(item instanceof IInterceptor4Service)) {
					continue;
				}
				IInterceptor4Service<Message<?>, ITransport> it = (IInterceptor4Service<Message<?>, ITransport>) item;
				// An exception from one interceptor is logged and the loop goes on to the next
				// one, so a throwing interceptor does not stop the chain.
				try {
					int ret = 0;
					if (isBefore) {
						ret = it.beforeHandle(message, this);
					} else {
						ret = it.afterHandle(message, this);
					}
					// Example: results 0, 2 and -1 from three interceptors make the third return
					// -1, and any further interceptors are not called.
					if (ret > -1) {
						continue;
					} else {
						return ret;
					}
				} catch (Exception e) {
					logger.error("Error occured when call interceptor.", e);
				}
			}
		}
		// Reached when there is no chain of that type or no interceptor returned a negative value.
		return 0;
	}

	public void send(Message<?> message) throws Throwable {
		Assert.state(this.getRequestChannel() != null,
				"send is not supported, because "
						+ "no request channel has been configured");
		Assert.notNull(message, "message must not be null");

		// A negative before-result drops the message silently: nothing is sent and no exception is
		// raised.
		int ret = handleInterceptor(INTERCEPTOR_REQUEST,
				true, message);
		if (ret <= -1) {
			return;
		}

		// The packed copy goes out on the channel, while the interceptors on both sides of the
		// send see the original, unpacked message.
		boolean ok = channelTemplate.send(packMessage(message), this.getRequestChannel());
		if (!ok) {
			throw new MessageDeliveryException(message,
					"failed to send Message to channel");
		}

		// After-handle runs only once the send has succeeded.
		ret = handleInterceptor(INTERCEPTOR_REQUEST,
				false, message);
		if (ret <= -1) {
			return;
		}
	}

	class Transport_ReplyHandler implements MessageHandler {

		@Override
		public void handleMessage(Message<?> message)
				throws MessageRejectedException, MessageHandlingException,
				MessageDeliveryException {
			// Exceptions are logged and swallowed here, so the reply channel's dispatcher never
			// sees a failure from this transport.
			try {
				handleReplyMessage(message);
			} catch (Exception e) {
				logger.error("Error occured when handle reply message in transport.", e);
			}
		}
	}

	class Transport_ErrorHandler implements MessageHandler {

		@Override
		public void handleMessage(Message<?> message)
				throws MessageRejectedException, MessageHandlingException,
				MessageDeliveryException {
			try {
				handleErrorMessage(message);
			} catch (Exception e) {
				logger.error("Error occured when hanle error message in transport.", e);
			}
		}
	}

	/**
	 * The error interceptors see the message still packed; unpacking happens only if none of them
	 * returns a negative value.
	 */
	protected void handleErrorMessage(Message<?> message) throws Exception {
		int ret = handleInterceptor(INTERCEPTOR_ERROR,
				true, message);
		if (ret <= -1) {
			return ;
		}

		message = unpackMessage(message);
		handleError(message);
	}

	/**
	 * Receives the unpacked message, which carries the headers of the message that arrived.
	 */
	public abstract void handleError(Message<?> message);

	/**
	 * Same order as the error path: interceptors on the packed message, then unpack, then the
	 * subclass hook.
	 */
	protected void handleReplyMessage(Message<?> message) throws Exception {
		int ret = handleInterceptor(INTERCEPTOR_REPLY,
				true, message);
		if (ret <= -1) {
			return ;
		}

		message = unpackMessage(message);
		handleReply(message);
	}

	public abstract void handleReply(Message<?> message);

	@SuppressWarnings("unchecked")
	private Message<?> packMessage(Message<?> message) throws Exception {
		// The payload must be an ITipMessagePayload, or the cast throws ClassCastException before
		// the packer runs.
		ITipMessagePayload payload = packer.pack((ITipMessagePayload) message.getPayload(), this.buildMessagePackerContext(this));
		MessageBuilder<ITipMessagePayload> builder = MessageBuilder.withPayload(payload);
		// Copies the original headers onto the rebuilt message so that header data survives the
		// repack.
		builder.copyHeadersIfAbsent(message.getHeaders());
		return builder.build();
	}

	@SuppressWarnings("unchecked")
	private Message<?> unpackMessage(Message<?> message) throws Exception {
		ITipMessagePayload payload = packer.unpack((ITipMessagePayload) message.getPayload(), this.buildMessagePackerContext(this));
		MessageBuilder<ITipMessagePayload> builder = MessageBuilder.withPayload(payload);
		builder.copyHeadersIfAbsent(message.getHeaders());
		return builder.build();
	}

	/**
	 * Subclasses may override this to give the packer a different context; the default passes the
	 * transport itself.
	 */
	protected ITransport buildMessagePackerContext(ITransport context) {
		return context;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void destoryInterceptors() {
		// Empties the request, reply and error chains in that order.
		this.getInterceptorChainManager()
				.getInterceptorChain(INTERCEPTOR_REQUEST)
				.clearInterceptorList();
		this.getInterceptorChainManager()
				.getInterceptorChain(INTERCEPTOR_REPLY)
				.clearInterceptorList();
		this.getInterceptorChainManager()
				.getInterceptorChain(INTERCEPTOR_ERROR)
				.clearInterceptorList();
	}
}
