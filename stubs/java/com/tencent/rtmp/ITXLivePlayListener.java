// Stand-in for the Tencent LiteAV live player's listener (LiteAV is native-only on Central).
package com.tencent.rtmp;

import android.os.Bundle;

public interface ITXLivePlayListener {
    void onPlayEvent(int event, Bundle param);

    void onNetStatus(Bundle status);
}
