/*
 * Picks the receiver for a message that arrives on a transport, given an extra argument of the
 * transport's own type T.
 */
package com.peldelia.esb.model;

import com.peldelia.esb.message.ITipMessagePayload;
import com.peldelia.esb.model.transport.ITransport;

public interface IMessageReceiverQuery<T> {
    public IMessageReceiver queryMessageReceiver(ITransport<T> transport, ITipMessagePayload msg, T arg);
}
