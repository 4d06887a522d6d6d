/*
 * Stand-in for the CLI framework's server info, which no registry serves: the fields this project
 * sets and reads.
 */
package org.swift.common.cli;

public class ServerInfo {

    private String product;
    private String version;
    private String platformVersion;
    private Boolean productIsLicensed;
    private String build;
    private String buildDate;
    private String baseUrl;
    private boolean cloud;
    private boolean licenseStatus;
    private Boolean connectorAvailable;
    private String licenseMessage;
    private String connectorVersion;
    private String title;
    private String time;
    private long responseTime;

    // state of the licence check, not server facts
    private transient String licenseCheckedServer;
    private transient boolean forceLicenseCheck;

    /**
     * On Cloud the licence message is the answer of the licence endpoint, asked again only for
     * another server or when forced.
     */
    public void checkAndSetLicenseMessage(String server, DefaultRemoteClient client) throws CliClient.ClientException {
        if (cloud && (forceLicenseCheck || !server.equals(licenseCheckedServer))) {
            licenseCheckedServer = server;
            forceLicenseCheck = false;
            try {
                licenseMessage = client.requestLicense();
            } catch (CliClient.RemoteRestException e) {
                licenseMessage = e.getMessage();
            }
        }
    }

    public void forceCloudLicenseCheck() {
        forceLicenseCheck = true;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }

    public void setProductIsLicensed(Boolean productIsLicensed) {
        this.productIsLicensed = productIsLicensed;
    }

    public String getBuild() {
        return build;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void setBuildDate(String buildDate) {
        this.buildDate = buildDate;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public boolean isCloud() {
        return cloud;
    }

    public void setCloud(boolean cloud) {
        this.cloud = cloud;
    }

    public boolean getLicenseStatus() {
        return licenseStatus;
    }

    public void setLicenseStatus(boolean licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public Boolean getConnectorAvailable() {
        return connectorAvailable;
    }

    public void setConnectorAvailable(Boolean connectorAvailable) {
        this.connectorAvailable = connectorAvailable;
    }

    public String getLicenseMessage() {
        return licenseMessage;
    }

    public void setLicenseMessage(String licenseMessage) {
        this.licenseMessage = licenseMessage;
    }

    public String getConnectorVersion() {
        return connectorVersion;
    }

    public void setConnectorVersion(String connectorVersion) {
        this.connectorVersion = connectorVersion;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }
}
