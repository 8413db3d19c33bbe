/*
 * Collects the app's nine custom message classes into one list and hands it to the IM wrapper
 * engine.
 */
package com.alvoria.phone.im;

import cn.rongcloud.im.wrapper.flutter.RCIMWrapperEngine;

import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only a static method; it keeps no state of its own.
 */
public class RCUtil {
    public static void init(){
        // Each class here needs a byte[] constructor and a MessageTag; a class left out of this
        // list is absent from the list the engine receives.
        List<Class<? extends MessageContent>> messageContentClassList = new ArrayList<>();
        messageContentClassList.add(UserStatusMessage.class);
        messageContentClassList.add(GroupApplyMessage.class);
        messageContentClassList.add(UserStatusChangeMessage.class);
        messageContentClassList.add(SyncHandleMessage.class);
        messageContentClassList.add(SyncHandleConvMessage.class);
        messageContentClassList.add(CallMessage.class);
        messageContentClassList.add(GrpEndCallNtfMessage.class);
        messageContentClassList.add(GrpJoinCallNtfMessage.class);
        messageContentClassList.add(GrpQuitCallNtfMessage.class);
        // Assigns a new list on every call, replacing whatever list the engine field held before.
        RCIMWrapperEngine.getInstance().messageContentClassList = messageContentClassList;

    }
}
