/*
 * Describes a message receiver by name, receiver id and the key of the messages it takes. Its
 * detail object holds named transport entries, and the nested interface defines the entry ids for
 * protocol type and receive channel.
 */
package com.peldelia.esb.model;

/**
 * 
 * 
 * 接收端抽象层，用以定义接收端基本属性
 * 
 * 包括接收端 ID，展示名称和描述信息，以及传输层信息描述
 * 
 * 
 */
public interface IMessageReceiver {

    /**
     * 获取该 Receiver 实体的唯一ID
     * 
     */
    String getName();

    /**
     * 获取该接收端所处理的消息类型key
     * 
     */
    String getReceiveableMessageKey();

    void setReceiveableMessageKey(String key);

    /**
     * 获取接收端ID
     * 
     */
    String getReceiverId();

    /**
     * 获取该 Receiver 的传输层相关信息，包括协议类型和通道名信息，MAP传输
     * 
     */
    IMessageReceiverDetail getDetail();

    public interface IMessageReceiverDetail {

        /**
         * 协议类型
         * 
         */
        public static final String PROTOCOL_TYPE = "protocol_type";

        /**
         * 接收通道名
         * 
         */
        public static final String RECEIVER_CHANNEL = "receiver_channel";

        /**
         * Entries are typed as Object, so callers cast to whatever type they stored.
         */
        Object getDetailInfo(String detailId);

        void addDetailInfo(String detailId, Object detailMap);
    }
}
