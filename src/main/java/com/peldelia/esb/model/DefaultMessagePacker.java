/*
 * Pass-through packer: both unpack and pack return the given payload unchanged and ignore the
 * context.
 */
package com.peldelia.esb.model;

import com.peldelia.esb.message.ITipMessagePayload;

public class DefaultMessagePacker implements IMessagePacker {

    @Override
    public ITipMessagePayload unpack(ITipMessagePayload message, IBasicObject context) throws Exception {
        return message;
    }

    @Override
    public ITipMessagePayload pack(ITipMessagePayload message, IBasicObject context) throws Exception {
        return message;
    }

}
