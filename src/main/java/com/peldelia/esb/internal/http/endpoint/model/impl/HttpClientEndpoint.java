/*
 * Sends a message context to an HTTP endpoint as a POST through a commons-httpclient client shared
 * from a builder. The constructor gives the endpoint a send template with this object as its only
 * sender. call chooses the target URL, either from a dynamic reference in the message header or
 * from host, port and the context's url property, then registers a timeout record and hands the
 * context to the template. start and onChange load timeouts, retry count and request encoding from
 * the configuration named by configId, and createConnection applies them to each new POST.
 */
package com.peldelia.esb.internal.http.endpoint.model.impl;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.config.ConfigurationManagerFactory;
import com.peldelia.esb.config.IConfigListener;
import com.peldelia.esb.config.IConfigurationManager;
import com.peldelia.esb.config.ISupportVarConfig;
import com.peldelia.esb.config.IUpdatableConfig;
import com.peldelia.esb.internal.http.endpoint.client.IHttpConnection;
import com.peldelia.esb.internal.http.endpoint.client.IHttpMessageSender;
import com.peldelia.esb.internal.http.endpoint.client.impl.DefaultCommonsHttpConnection;
import com.peldelia.esb.internal.http.endpoint.client.impl.DefaultCommonsHttpMethodRetryHandler;
import com.peldelia.esb.internal.http.endpoint.client.impl.HttpClientBuilder;
import com.peldelia.esb.internal.http.endpoint.client.impl.TipHttpTemplate;
import com.peldelia.esb.internal.http.endpoint.config.IHttpEndpointConfig;
import com.peldelia.esb.internal.http.endpoint.config.impl.HttpEndpointConfig;
import com.peldelia.esb.internal.http.model.HttpEndpointContextItem;
import com.peldelia.esb.internal.http.util.TimeoutResourceContextManager;
import com.peldelia.esb.internal.model.ICallback;
import com.peldelia.esb.internal.model.endpoint.IEndpointContext;
import com.peldelia.esb.internal.model.message.IContextPayload;
import com.peldelia.esb.internal.runtime.context.ContextManager;
import com.peldelia.esb.message.dynamic.HttpDynamicEndpointRef;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodRetryHandler;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.springframework.beans.factory.DisposableBean;

public class HttpClientEndpoint extends BaseHttpEndpoint implements
DisposableBean, IHttpMessageSender, IConfigListener {

    private ILogger logger = LoggerFactory
    .getInstance().getLogger(getClass());

    private HttpClient httpClient;

    /**
     * Holds the last URL built from host and port; the dynamic-reference path does not update it.
     */
    protected String outterUrl = "";

    private HttpClientBuilder builder = HttpClientBuilder.getInstence();


    public HttpClientEndpoint() {
        //		Constructor for use as a bean.
        if (getHttpTemplate() == null) {
            // Hands this endpoint to the template as its only message sender.
            setHttpTemplate(new TipHttpTemplate(new IHttpMessageSender[] { this }));
        }
    }

    public void call(IEndpointContext context, ICallback callback) {
        // The callback goes onto this continuation's session before anything is sent, so it is
        // registered even when the send below fails.
        ContextManager.getInstance().getEndpointSession(
                context.getContinuationId()).push(callback);
        IContextPayload requestMsg = context.getMessage();
        // A null header takes the configured-URL path below; a header of another type makes this
        // cast throw ClassCastException.
        HttpDynamicEndpointRef dyurl = (HttpDynamicEndpointRef) requestMsg

        .getESBHeader("$tip_dynamic_endpoint_reference");

        boolean usedy = false;
        if (dyurl != null) {
            String ip = dyurl.getIp();
            String port = dyurl.getPort();
            String pattern = dyurl.getUriPattern();
            if (!pattern.startsWith("/")) {
                pattern = "/" + pattern;
            }
            String url = "http://" + ip + ":" + port + pattern;
            getHttpTemplate().setUrl(url);
            usedy = true;
        }
        // Without a dynamic reference the URL comes from the configured host and port plus the
        // context's "url" property; if either is null the template keeps the URL this thread set
        // last.
        if (!usedy) {
            Map pro = context.getProperties();
            String url = (String) pro.get("url");
            if (host != null && port != null) {
                host = host.startsWith("http:") ? host
                        : ("http://" + host);
                url = host + ":" + port + "/" + url;
                outterUrl = url;
                getHttpTemplate().setUrl(url);
            }
            usedy = false;
        }

        // Failures while registering the timeout record or sending, including Error subclasses
        // caught as Throwable, are logged below and not rethrown to the caller.
        try {
            HttpEndpointContextItem item = new HttpEndpointContextItem(
                    context.getContinuationId());
            // The timeout record uses the connect timeout, not timeOut, and its clock starts just
            // before the send.
            item.setTimeout(connectionTimeOut);
            item.setBeginTime(System.currentTimeMillis());
            TimeoutResourceContextManager.getInstence().addResource(
                    context.getContinuationId(), item);
            getHttpTemplate().setRequestEncoding(requestEncoding);
            getHttpTemplate().setReplyEncoding(replyEncoding);
            getHttpTemplate().send(context);
        }
        // exception when invoke webservice
        catch (Throwable e) {
            logger.warn("invoke endpoint callback method failure.", e);
        }
    }

    /**
     * @see com.peldelia.esb.model.endpoint.AbstractEndpoint#start()
     */
    public void start() {

        // The client and pool limits come from the builder and overwrite any values set on this
        // endpoint before start.
        this.httpClient = builder.getHttpClient();
        this.setMaxConnPerHost(builder.getMaxConnPerHost());
        this.setMaxTotalConns(builder.getMaxTotalConns());
        IConfigurationManager config = ConfigurationManagerFactory
        .getConfigurationManager();
        ISupportVarConfig supportConfig = config.getSupportVarConfigById(configId);
        // instanceof also rejects null, so an unknown configId logs and returns, leaving timeouts,
        // retries and encoding as they were and registering no listener.
        if(!(supportConfig instanceof HttpEndpointConfig)){
            logger.error("can't find  endpoint config!");
            return;
        }

        HttpEndpointConfig ed = HttpEndpointConfig.class.cast(supportConfig);
        // Registering makes later changes to this config reach onChange.
        ed.addListener(this);

        connectionTimeOut=  ed.getConnectionTimeOut();
        timeOut =ed.getSendTimeOut();
        retryTimes = ed.getRetrytimes();
        requestEncoding = ed.getRequestEncoding();

    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * @see org.springframework.beans.factory.DisposableBean#destroy()
     */
    public void destroy() throws Exception {

        // Only a multi-threaded manager is shut down; other manager types are left as they are.
        // The client is null until start has run.
        HttpConnectionManager connectionManager = this.getHttpClient()
        .getHttpConnectionManager();
        if (connectionManager instanceof MultiThreadedHttpConnectionManager) {
            MultiThreadedHttpConnectionManager mhcm = (MultiThreadedHttpConnectionManager) connectionManager;
            mhcm.shutdown();
        }

    }

    public IHttpConnection createConnection(URI uri) throws IOException {

        PostMethod postMethod = new PostMethod(uri.toString());
        postMethod.getParams().setSoTimeout(timeOut);
        postMethod.getParams().setContentCharset(requestEncoding);
        // The connect timeout is written to the shared connection manager's params, so it applies
        // to every connection that manager opens, not only this one.
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connectionTimeOut);
        HttpMethodRetryHandler retry = new DefaultCommonsHttpMethodRetryHandler(retryTimes,true);
        postMethod.getParams().setParameter("http.method.retry-handler", retry);
        // gzip is requested by default, since acceptGzipEncoding starts true.
        if (this.isAcceptGzipEncoding()) {
            postMethod.addRequestHeader("Accept-Encoding", "gzip");
        }

        DefaultCommonsHttpConnection commonsHttpConnection=   new DefaultCommonsHttpConnection(
                getHttpClient(), postMethod, httpClient.getHttpConnectionManager());



        // The first two lines read the client's own params, which this method does not set, rather
        // than the values just placed on the method and the manager.
        if(logger.isDebugEnabled()){
            logger.debug("connectionTimeout ::"+httpClient.getParams().getConnectionManagerTimeout());
            logger.debug("readTimeout :"+httpClient.getParams().getSoTimeout());
            logger.debug("http.method.retry-handler :"+commonsHttpConnection.getPostMethod().getParams().getParameter("http.method.retry-handler"));
            logger.debug("http.method.retry-handler retryTimes : "+((DefaultCommonsHttpMethodRetryHandler)(commonsHttpConnection.getPostMethod().getParams().getParameter("http.method.retry-handler"))).getRetryCount());
        }


        return commonsHttpConnection;
    }

    private boolean acceptGzipEncoding = true;

    /**
     * Indicates whether requests announce that 'gzip' encoding is accepted.
     *
     * @return <code>true</code> if the 'gzip' encoding can be accepted.
     */
    public boolean isAcceptGzipEncoding() {
        return acceptGzipEncoding;
    }

    /**
     * Set to <code>true</code> to accept 'gzip' encoding.
     *
     * @param acceptGzipEncoding
     *            A flag to accept 'gzip' encoding.
     */
    public void setAcceptGzipEncoding(boolean acceptGzipEncoding) {
        this.acceptGzipEncoding = acceptGzipEncoding;
    }

    public boolean supports(URI uri) {
        // Only the exact lowercase schemes http and https match; a URI with no scheme makes
        // getScheme return null and this line throw.
        if (uri.getScheme().equals("http") || uri.getScheme().equals("https")) {
            return true;
        }
        return false;
    }

    public void onChange(IUpdatableConfig config) {
        // Other config types are ignored; a matching one swaps in the builder's current client and
        // reloads the same four settings as start, while the pool limits keep their values from
        // start.
        if(config instanceof IHttpEndpointConfig){
            this.httpClient = builder.getHttpClient();
            IHttpEndpointConfig ed = IHttpEndpointConfig.class.cast(config);

            connectionTimeOut=  ed.getConnectionTimeOut();
            timeOut =ed.getSendTimeOut();
            retryTimes = ed.getRetrytimes();
            requestEncoding = ed.getRequestEncoding();
        }

    }

    /**
     * Filled by EndpointParser from the connections-ref reference attribute and used in start to
     * look up the endpoint config.
     */
    private String configId;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }
}
