package com.alvoria.phone.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity or fragment that registers itself with the default EventBus while it lives
 * (BaseActivity and BaseFragment check for it at run time). Inherited, so every subclass of an
 * annotated base class registers too.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BindEventBus {
}
