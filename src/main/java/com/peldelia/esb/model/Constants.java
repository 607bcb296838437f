/*
 * Shared string keys for message headers and properties. Most are HEADER_PREFIX plus a dotted
 * suffix, so they share one namespace. The rest use their own literal names. Interface fields are
 * implicitly public, static and final, so each value is a compile-time constant.
 */
package com.peldelia.esb.model;

public interface Constants {
    /**
     * Changing this prefix changes every key built from it; for example, REPLY_CHANNEL is this
     * prefix followed by reply.channel.
     */
    static final String HEADER_PREFIX = "$tip.";

    final static String REPLY_CHANNEL = HEADER_PREFIX + "reply.channel";
    final static String ERROR_CHANNEL = HEADER_PREFIX + "error.channel";
    final static String REQUEST_CHANNEL = HEADER_PREFIX + "request.channel";
    final static String CONTINUATION_ID = HEADER_PREFIX + "continuationId";
    final static String PARENT_ID = HEADER_PREFIX + "parentId";

    final static String MEDIA_UUID_NAME = HEADER_PREFIX + "media.uuid";
    final static String MEDIA_RETURN_XPATH_NAME = HEADER_PREFIX + "media.returnXpath";

    final static String SOAP_OPERATION = HEADER_PREFIX + "soap.operation";

    /**
     * Unlike the channel and id keys above, this key does not start with HEADER_PREFIX.
     */
    final static String REQUEST_ID = "$esb_request_id";
    
    final static String REAL_URL = "$tip_real_url";
    
    //请求超时时间的头属性
    final static String ESB_TIMEOUT = "$tip_timeout";
    
    final static String ESB_SERVER_ID = "ESB_SERVER_ID";
    

    final static String TRANSPORT_ID = HEADER_PREFIX + "transport.id";
    //业务服务 id 
    final static String BUSINESS_SERVICE_ID=HEADER_PREFIX + "business.service.id";
    /*   代理服务ID  */
    final static String PROXY_SERVICE_ID=HEADER_PREFIX + "proxy.service.id";
    /*   入口节点ID  */
    final static String INBOUND_ID=HEADER_PREFIX + "inbound.id";
    /*   出口节点ID  */
    final static String OUTBOUND_ID=HEADER_PREFIX + "outbound.id";
    /*   终端ID  */
    final static String ENDPOINT_ID=HEADER_PREFIX + "endpoint.id";

    final static String CLIENT_ID = "ClientId";
    
    final static String OPERATION_CODE = "OperationCode";
    
    final static String DYNAMIC_JMS_CONFIG = HEADER_PREFIX + "jms.config";
    
    final static String PUBSUB = "pubsub";
    
    static final String TIMESTAMP = "timestamp";
    
    /**
     * Because REQ_ID and MessageHeaderId are equal strings, a map keyed by them treats both as one
     * entry, and a write through either name overwrites the other.
     */
    static final String REQ_ID = "id";
   
    /**
     * 注意：MessageHeaderId 和 REQ_ID 的值相同
     */
    static final String MessageHeaderId = "id";
}
