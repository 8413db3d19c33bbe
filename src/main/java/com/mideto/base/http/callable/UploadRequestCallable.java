package com.mideto.base.http.callable;

/**
 * Callbacks of a file upload; onSuccess gets the server's answer as text.
 */
public abstract class UploadRequestCallable extends StringRequestCallable {
}
