/*
 * IMessageReceiver backed by a map. The name and receiver id come from the constructor, the
 * message key is set later, and each instance keeps its details in its own HashMap.
 */
package com.peldelia.esb.model;

import java.util.HashMap;
import java.util.Map;

public class MessageReceiver implements IMessageReceiver {

    private String name;
    private String key;
    private String receiverId;
    /**
     * Created with the receiver, so each receiver has a separate, initially empty detail store.
     */
    private IMessageReceiverDetail detail = new BasicMessageReceiverDetail();

    public MessageReceiver(String name, String receiverId) {
        this.name = name;
        this.receiverId = receiverId;
    }

    /**
     * 获取该 Receiver 实体的唯一ID
     * 
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * 获取接收端ID
     * 
     */
    @Override
    public String getReceiverId() {
        return receiverId;
    }

    /**
     * 获取该接收端所处理的消息类型
     * 
     */
    @Override
    public String getReceiveableMessageKey() {
        // Null until setReceiveableMessageKey is called, because the constructor never sets it.
        return key;
    }

	@Override
	public void setReceiveableMessageKey(String key) {
		this.key=key;
		
	}
    /**
     * 获取该 Receiver 的传输层相关信息，包括协议类型和通道名信息，MAP传输
     * 
     */
    @Override
    public IMessageReceiverDetail getDetail() {
        return detail;
    }

    /**
     * Non-static inner class, so each detail object keeps a reference to the receiver that created
     * it.
     */
    class BasicMessageReceiverDetail implements IMessageReceiverDetail {

        private Map<String, Object> detail = new HashMap<String, Object>();

        @Override
        public Object getDetailInfo(String id) {
            // Returns null for an id that was never added.
            return detail.get(id);
        }

        @Override
        public void addDetailInfo(String id, Object info) {
            // Replaces any earlier value under the same id; HashMap accepts a null id and a null
            // value.
            detail.put(id, info);
        }

    }

}
