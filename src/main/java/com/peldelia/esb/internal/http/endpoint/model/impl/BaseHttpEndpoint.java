/*
 * Holds the connection settings an HTTP endpoint needs: host and port as strings, request and
 * reply encodings, retry count, connect and read timeouts, connection pool limits, and the
 * template that sends messages. Each setting is a plain field with a getter and setter, and no
 * setter checks its value, so zero or null is stored as given. start and stop do nothing here, so
 * subclasses fill the fields and supply any lifecycle work.
 */
package com.peldelia.esb.internal.http.endpoint.model.impl;

import com.peldelia.esb.common.log.ILogger;
import com.peldelia.esb.common.log.LoggerFactory;
import com.peldelia.esb.internal.http.endpoint.client.impl.TipHttpTemplate;
import com.peldelia.esb.model.endpoint.AbstractEndpoint;

public abstract class BaseHttpEndpoint extends AbstractEndpoint{

    /**
     * Built from the runtime class, so log lines name the concrete subclass.
     */
    protected ILogger logger = LoggerFactory.getInstance().getLogger(getClass());

    String host;
    String port;

    /**
     * Both encodings start as UTF-8 until a setter or a subclass overwrites them.
     */
    String replyEncoding = "utf-8";

    String requestEncoding = "utf-8";

    int retryTimes;

    int connectionTimeOut;
    int timeOut;
    int maxConnPerHost;
    int maxTotalConns;

    /**
     * Static and shared by every instance; toString prints this value, not the per-instance
     * endpointType field.
     */
    static String HttpEndpointType = "SOAP/HTTP";

    public String getEndpointType() {
        return endpointType;
    }

    public void setEndpointType(String endpointType) {
        this.endpointType = endpointType;
    }

    /**
     * Starts null here; HttpClientEndpoint's constructor supplies one.
     */
    TipHttpTemplate httpTemplate;

    String endpointType;
    /**
     * @return Returns the host.
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host The host to set.
     */
    public void setHost(String host) {
        this.host = host;
    }

    /**
     * @return Returns the port.
     */
    public String getPort() {
        return port;
    }

    /**
     * @param port The port to set.
     */
    public void setPort(String port) {
        this.port = port;
    }

    public String toString(){
        StringBuilder str = new StringBuilder();
        // Host and port print as stored, so an unset one appears as "null"; e.g. host a and port
        // 80 give "host:a port:80 HttpEndpointType:" followed by the static type.
        str.append("host:").append(host).append(" port:").append(port).append(" HttpEndpointType:")
        .append(HttpEndpointType);
        return str.toString();
    }

    public int getConnectionTimeOut() {
        return connectionTimeOut;
    }

    public void setConnectionTimeOut(int connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public String getReplyEncoding() {
        return replyEncoding;
    }

    public void setReplyEncoding(String replyEncoding) {
        this.replyEncoding = replyEncoding;
    }

    public String getRequestEncoding() {
        return requestEncoding;
    }

    public void setRequestEncoding(String requestEncoding) {
        this.requestEncoding = requestEncoding;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * Empty lifecycle hooks that subclasses override when they need setup or teardown.
     */
    public void start() {
    }

    public void stop() {
    }
    public TipHttpTemplate getHttpTemplate() {
        return httpTemplate;
    }

    public void setHttpTemplate(TipHttpTemplate httpTemplate) {
        this.httpTemplate = httpTemplate;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public int getMaxTotalConns() {
        return maxTotalConns;
    }

    public void setMaxTotalConns(int maxTotalConns) {
        this.maxTotalConns = maxTotalConns;
    }

    public int getMaxConnPerHost() {
        return maxConnPerHost;
    }

    public void setMaxConnPerHost(int maxConnPerHost) {
        this.maxConnPerHost = maxConnPerHost;
    }
}
