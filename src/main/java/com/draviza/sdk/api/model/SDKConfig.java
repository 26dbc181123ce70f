/*
 * Plain Serializable holder for one boolean switch and six URL strings, each with a getter and
 * setter and no other logic.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * Default Java serialization keys on field names, so renaming a field changes the serialized form.
 */
public class SDKConfig implements Serializable {
    /**
     * False until set; the URL fields stay null until set.
     */
    private boolean windowEnable;
    private String privacyUrl;
    private String protocolUrl;
    private String bhmtUrl;
    private String fbAppFansUrl;
    private String fbWebFansUrl;
    private String gameManualUrl;

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public void setPrivacyUrl(String privacyUrl) {
        this.privacyUrl = privacyUrl;
    }

    public String getProtocolUrl() {
        return protocolUrl;
    }

    public void setProtocolUrl(String protocolUrl) {
        this.protocolUrl = protocolUrl;
    }

    public boolean isWindowEnable() {
        return windowEnable;
    }

    public void setWindowEnable(boolean windowEnable) {
        this.windowEnable = windowEnable;
    }

    public String getBhmtUrl() {
        return bhmtUrl;
    }

    public void setBhmtUrl(String bhmtUrl) {
        this.bhmtUrl = bhmtUrl;
    }

    public String getFbAppFansUrl() {
        return fbAppFansUrl;
    }

    public void setFbAppFansUrl(String fbAppFansUrl) {
        this.fbAppFansUrl = fbAppFansUrl;
    }

    public String getFbWebFansUrl() {
        return fbWebFansUrl;
    }

    public void setFbWebFansUrl(String fbWebFansUrl) {
        this.fbWebFansUrl = fbWebFansUrl;
    }

    public String getGameManualUrl() {
        return gameManualUrl;
    }

    public void setGameManualUrl(String gameManualUrl) {
        this.gameManualUrl = gameManualUrl;
    }
}
