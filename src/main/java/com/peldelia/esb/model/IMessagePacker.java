package com.peldelia.esb.model;

import com.peldelia.esb.message.ITipMessagePayload;

/**
 * 报文包装器，目的是实现不同协议间数据透明
 * 
 * 
 */
public interface IMessagePacker<CTX extends IBasicObject> {

    /**
     * 报文解压缩，用于入口节点，一般为入口代理服务
     * 
     */
    ITipMessagePayload unpack(ITipMessagePayload message, CTX context) throws Exception;

    /**
     * 报文打包压缩，用于出口节点，一般为出口代理服务
     * 
     */
    ITipMessagePayload pack(ITipMessagePayload message, CTX context) throws Exception;
}
