/*
 * IMessageSender whose name and message key are fixed by the constructor. Each sender keeps its
 * transport details in its own HashMap.
 */
package com.peldelia.esb.model;

import java.util.HashMap;
import java.util.Map;

public class MessageSender implements IMessageSender {

    private String name;
    private String key;
    private IMessageSenderDetail detail = new BasicMessageSenderDetail();

    public MessageSender(String name, String key) {
        this.name = name;
        this.key = key;
    }

    /**
     * 获取该 Sender 实体的唯一ID
     * 
     */
    @Override
    public String getName() {
        return this.name;
    }

    /**
     * 获取该发送端所发送的消息类型
     * 
     */
    @Override
    public String getSendableMessageKey() {
        // No setter exists, so the key passed to the constructor is returned for the sender's
        // whole life.
        return this.key;
    }

    /**
     * 获取该 Sender 的传输层相关信息，如目标地址和协议类型信息，MAP传输
     * 
     */
    @Override
    public IMessageSenderDetail getDetail() {
        return detail;
    }
    
    /**
     * Lookup returns null for an id never added, and adding under an existing id overwrites the
     * old value.
     */
    class BasicMessageSenderDetail implements IMessageSenderDetail {

        private Map<String, Object> detail = new HashMap<String, Object>();

        @Override
        public Object getDetailInfo(String id) {
            return detail.get(id);
        }

        @Override
        public void addDetailInfo(String id, Object info) {
            detail.put(id, info);
        }
    }

}
