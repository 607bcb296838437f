package com.peldelia.esb.internal.http.endpoint.client.impl;

import com.peldelia.esb.internal.http.endpoint.client.IHttpMessageSender;
import com.peldelia.esb.internal.http.util.TimeoutResourceContextManager;
import com.peldelia.esb.internal.model.CallbackException;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.model.endpoint.IEndpointContext;
import com.peldelia.esb.internal.runtime.context.ContextManager;

import java.io.IOException;
import java.net.URI;

/**
 * Posts a context's payload to its URL with the first sender that supports it, then hands the
 * answer, or the failure, to the callback on the endpoint session of the context. A callback
 * already taken by a timeout gets nothing more.
 */
public class TipHttpTemplate {

    private final IHttpMessageSender[] senders;

    /** Each calling thread sets its own URL, so calls running at once don't take each other's. */
    private final ThreadLocal<String> url = new ThreadLocal<String>();

    /**
     * Unlike the URL, both encodings are shared by every thread that uses this template.
     */
    private String requestEncoding;

    private String replyEncoding;

    public TipHttpTemplate(IHttpMessageSender[] senders) {
        this.senders = senders;
    }

    public void setUrl(String url) {
        this.url.set(url);
    }

    public void setRequestEncoding(String requestEncoding) {
        this.requestEncoding = requestEncoding;
    }

    public void setReplyEncoding(String replyEncoding) {
        this.replyEncoding = replyEncoding;
    }

    public void send(IEndpointContext context) throws CallbackException {
        String reply = null;
        Throwable failure = null;
        // setUrl must run on the same thread first. Otherwise url.get() is null, new URI(null)
        // throws, and the callback gets that failure.
        try {
            reply = post(new URI(url.get()), String.valueOf(context.getMessage().getMessagePayload()));
        } catch (Throwable e) {
            failure = e;
        }
        String cid = context.getContinuationId();
        // The timeout entry is removed whether the post succeeded or failed.
        TimeoutResourceContextManager.getInstence().removeResource(cid);
        ICallback callback = ContextManager.getInstance().getEndpointSession(cid).pop();
        if (callback == null) {
            return;
        }
        if (failure == null) {
            callback.handleReply(reply);
        } else {
            callback.handleReplyThrowable(failure);
        }
    }

    private String post(URI uri, String request) throws IOException {
        for (IHttpMessageSender sender : senders) {
            if (sender.supports(uri)) {
                // The first supporting sender wins, so the array order decides among senders whose
                // URIs overlap.
                return sender.createConnection(uri).send(request, requestEncoding, replyEncoding);
            }
        }
        throw new IOException("No sender supports [" + uri + "].");
    }
}
