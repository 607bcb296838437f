/*
 * Describes a message sender by name and the key of the messages it sends, plus a detail object
 * that maps entry ids to transport values such as protocol type. Unlike the receiver contract, it
 * has no setter for the key.
 */
package com.peldelia.esb.model;

/**
 * 
 * 
 * 发送端抽象层，用以定义发送端基本属性，包括发送端 ID，展示名称和描述信息，以及传输层信息描述
 * 
 * 
 */
public interface IMessageSender {

    /**
     * 获取该 Sender 实体的唯一ID
     * 
     */
    String getName();

    /**
     * 获取该发送端所发送的消息类型key
     * 
     */
    String getSendableMessageKey();

    /**
     * 获取该 Sender 的传输层相关信息，包括协议类型和URL等，MAP传输
     * 
     */
    IMessageSenderDetail getDetail();

    public interface IMessageSenderDetail {

        /**
         * 协议类型
         * 
         */
        public static final String PROTOCOL_TYPE = "protocol_type";

        Object getDetailInfo(String detailId);

        void addDetailInfo(String detailId, Object detailMap);
    }

}
