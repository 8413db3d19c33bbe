// Stand-in for the RongCloud IM Flutter plugin's engine (the plugin and the IM SDK are not served; the
// IM UI lives in Flutter, which cannot run here). It keeps the custom message types the app registers
// and can build one of them from its type name and bytes.
package cn.rongcloud.im.wrapper.flutter;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.util.ArrayList;
import java.util.List;

public class RCIMWrapperEngine {
    private static final RCIMWrapperEngine INSTANCE = new RCIMWrapperEngine();

    /** The custom message types the app registers; the app assigns the whole list. */
    public List<Class<? extends MessageContent>> messageContentClassList = new ArrayList<>();

    public static RCIMWrapperEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Decodes bytes received under a type name with the registered type whose MessageTag has that
     * name, through its byte[] constructor; null when no registered type has the name.
     */
    public MessageContent decode(String objectName, byte[] data) {
        List<Class<? extends MessageContent>> types = messageContentClassList;
        if (types == null) {
            return null;
        }
        for (Class<? extends MessageContent> type : types) {
            MessageTag tag = type.getAnnotation(MessageTag.class);
            if (tag != null && tag.value().equals(objectName)) {
                try {
                    return type.getConstructor(byte[].class).newInstance((Object) data);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot decode " + objectName, e);
                }
            }
        }
        return null;
    }
}
