/*
 * Generic result callback: onSuccess receives a value of type T, and onFailure receives a
 * UlinkError.
 */
package cm.listener;

import cm.model.UlinkError;

public interface FunCallback<T> {

    void onSuccess(T obj);

    void onFailure(UlinkError error);
}
