package cm.model;

import ecm.model.LoginResponse;

/**
 * The ECM register answer (POST /ecm/terminal/register) as the cm signalling layer names it. It is
 * the same document as ecm.model.LoginResponse; this name only adds the underscore getter
 * SocketSignalingChannel uses.
 */
public class RegisterResult extends LoginResponse {

    public EcmInfo getEcm_info() {
        return getEcmInfo();
    }
}
