/*
 * Holds seven game identity strings behind plain getters and setters; nothing defaults, validates
 * or trims them, so a field that is never set stays null and each getter returns whatever the
 * caller last stored.
 */
package com.draviza.sdk.api.model;

/**
 * The game's identity sent with every request as headers (see HttpManager).
 */
public class GameInfo {
    /**
     * Each field is independent and no setter derives or clears another, so callers must fill
     * every field they need before the object is used.
     */
    private String gameId;
    private String gameRegion;
    private String appsflyerId;
    private String gameChannel;
    private String packageId;
    private String deviceId;
    private String versionId;

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameRegion() {
        return gameRegion;
    }

    public void setGameRegion(String gameRegion) {
        this.gameRegion = gameRegion;
    }

    public String getAppsflyerId() {
        return appsflyerId;
    }

    public void setAppsflyerId(String appsflyerId) {
        this.appsflyerId = appsflyerId;
    }

    public String getGameChannel() {
        return gameChannel;
    }

    public void setGameChannel(String gameChannel) {
        this.gameChannel = gameChannel;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }
}
