// Stand-in for the RongCloud IM SDK's message base class (the IM SDK is not served): a custom message
// is Parcelable and encodes itself to bytes; it decodes itself in a byte[] constructor.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

    public abstract byte[] encode();
}
