// Stand-in for the RongCloud IM SDK's message-type annotation (the IM SDK is not served): names a
// custom message type on the wire and carries its storage flag.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    /** Flag value: the message is neither stored nor counted. */
    int NONE = 0;

    /** The type name the message travels under, for example "ULINK:CallMsg". */
    String value();

    int flag() default NONE;
}
