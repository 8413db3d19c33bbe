package ecm.model;

/**
 * An image payload this client is sending: the local file is shown until the upload gives the
 * remote uri and thumbnail.
 */
public class LocalLiveMessagePayload extends LiveMessagePayload {
    private String localUri;

    public String getLocalUri() {
        return localUri;
    }

    public void setLocalUri(String localUri) {
        this.localUri = localUri;
    }
}
