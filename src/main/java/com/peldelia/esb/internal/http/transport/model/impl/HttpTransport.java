/*
 * Routes an incoming HTTP request context to the proxy service whose URI pattern equals the
 * request path, then hands it to that service's inbound. The caller's callback is pushed onto the
 * transport session for the context's continuation id before any lookup, and the inbound gets an
 * HttpTransportCallback bound to the same id. Any failure is logged, the callback popped and
 * answered with the error.
 */
package com.peldelia.esb.internal.http.transport.model.impl;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.internal.common.exception.TIPRuntimeException;
import com.peldelia.esb.internal.http.inbound.model.IHttpProxyService;
import com.peldelia.esb.internal.http.model.HttpTransportCallback;
import com.peldelia.esb.internal.http.transport.model.IHttpTransport;
import com.peldelia.esb.internal.http.transport.util.TransportContextUtils;
import com.peldelia.esb.internal.model.CallbackException;
import com.peldelia.esb.internal.model.CallbackTimeoutException;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.model.transport.ITransportContext;
import com.peldelia.esb.internal.runtime.context.ContextManager;
import com.peldelia.esb.model.inbound.IInbound;
import com.peldelia.esb.model.module.biz.IProxyService;
import com.peldelia.esb.model.transport.impl.AbstractTransport;

import org.springframework.util.StringUtils;

public class HttpTransport extends AbstractTransport implements IHttpTransport {

	private ILogger logger = LoggerFactory.getInstance().getLogger(this.getClass());

	@Override
	public void call(final Object in, final ICallback callback) {
		// The cast sits outside the try, so a non-context argument propagates to the caller
		// instead of reaching the callback.
		ITransportContext context = (ITransportContext) in;

		// Pushed first so the session holds the callback for the whole request; the error path
		// below pops it again.
		ContextManager.getInstance().getTransportSession(context.getContinuationId())
				.push(callback);

		String uri = (String) context.getProperty("$tip_request.uri");
		IHttpProxyService proxyService = null;
		try {
			proxyService = this.getProxyServiceByUri(uri);
			if (null == proxyService) {
				String message = new StringBuilder().append(
						"Can't find any proxyService by url").append(uri).append(
						", when transport handle request.").toString();
				logger.error(message);
				// Thrown inside the try, so it is caught below and delivered to the callback
				// rather than to the caller.
				throw new TIPRuntimeException("", message);
			}

			// Runs before the resolver, so the resolver and inbound see the decoded text payload
			// rather than the raw stream.
			TransportContextUtils.buildTransportContext(context);

			IInbound inbound = proxyService.resolver(context);
			if (inbound == null) {
				String message = new StringBuilder().append(
						"Can't find inbound in proxyService [").append(proxyService.getId()).append(
						"], when transport handle request.").toString();
				logger.error(message);
				throw new TIPRuntimeException("", message);
			}

			inbound.call(context, new HttpTransportCallback(context.getContinuationId()));
		} catch (Throwable e) {
			logger.error(new StringBuilder().append(
					"Can't find any inbound for url [").append(uri).append(
					"], when transport handle request.").toString(), e);
			try {
				// The failure is answered here, so the callback leaves the transport session.
				ContextManager.getInstance().getTransportSession(context.getContinuationId()).pop();
				callback.handleReplyThrowable(e);
			} catch (CallbackTimeoutException callbackTimeout) {
				logger.warn("invoke tansport server callback failure,", callbackTimeout);
			} catch (CallbackException callbackException) {
				logger.warn("invoke tansport server callback failure,", callbackException);
			}
		}
	}

	/**
	 * Returns the first proxy service, in getProxyServiceNames order, whose pattern equals the
	 * path, or null for a blank URI or no match. Example: /orders?id=7 becomes /orders and pattern
	 * orders becomes /orders, so they match. The URI gets no leading slash added, and each service
	 * must be an IHttpProxyService or the cast throws.
	 */
	private IHttpProxyService getProxyServiceByUri(String uri) {
		if (!StringUtils.hasText(uri)) {
			return null;
		}

		IHttpProxyService ret = null;
		IProxyService temProxyService = null;
		String pattern = null;
		for (String key : this.getProxyServiceNames()) {
			temProxyService = this.getProxyService(key);
			IHttpProxyService httpProxyService = IHttpProxyService.class.cast(temProxyService);
			pattern = httpProxyService.getTipMapping().getUriPattern();
			// remove the content after "?"
			int index = -1;
			if ((index = uri.indexOf("?")) != -1) {
				uri = uri.substring(0, index);
			}
			pattern = pattern.startsWith("/") ? pattern : "/" + pattern;
			if (uri.equals(pattern)) {
				ret = httpProxyService;
				break;
			}
		}
		return ret;
	}

	public void start() {
	}

	public void stop() {
	}

	/**
	 * Example: //orders loses both slashes in the loop and gets one back, giving /orders. Unlike
	 * the URI lookup, no query string is removed here.
	 */
	public boolean hasProxyService(String name) {
		// first remove "root path" if necessary.
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		name = name.startsWith("/") ? name : "/" + name;
		IProxyService proxyService = null;
		IHttpProxyService httpProxyService = null;
		String pattern = null;
		for (String key : this.getProxyServiceNames()) {
			proxyService = this.getProxyService(key);
			httpProxyService = IHttpProxyService.class.cast(proxyService);
			pattern = httpProxyService.getTipMapping().getUriPattern();
			pattern = pattern.startsWith("/") ? pattern : "/" + pattern;
			if (name.equals(pattern)) {
				return true;
			}
		}
		return false;
	}

}
