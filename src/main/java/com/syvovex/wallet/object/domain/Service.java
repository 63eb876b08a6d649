package com.syvovex.wallet.object.domain;

/**
 * Domain object for containing service details of payment service in a device.
 * 
 */
public class Service {
    
    /**
     * The AID of the service.
     */
    private String aid;
    
    /**
     * Whether the service is ready to be downloaded.
     */
    private boolean downloadReady;
    
    /**
     * The date and time on which the service is created.
     */
    private String creationDate;
    
    /**
     * Service brand
     */
    private int serviceBrand;
    
    /**
     * Id of service
     */
    private String serviceId;
    
    /**
     * Logo name of service
     */
    private String serviceLogoName;
    
    /**
     * Name of service
     */
    private String serviceName;
    
    /**
     * Version of service
     */
    private String serviceVersion;
    
    /**
     * @return the aid
     */
    public final String getAid() {
        // The String fields (aid, creationDate, serviceId, logo name, name and version) stay null
        // until their setters run. None of the setters validates or trims its input.
        return aid;
    }

    /**
     * @return the downloadReady
     */
    public final boolean isDownloadReady() {
        // False until set, because the field is a primitive boolean with no initializer.
        return downloadReady;
    }

    /**
     * @return the creationDate
     */
    public final String getCreationDate() {
        return creationDate;
    }
    
    /**
     * @return the serviceBrand
     */
    public final int getServiceBrand() {
        // Reads 0 until set; no range check is made on the brand value.
        return serviceBrand;
    }
    
    /**
     * @return the serviceId
     */
    public final String getServiceId() {
        return serviceId;
    }
    
    /**
     * @return the serviceLogoName
     */
    public final String getServiceLogoName() {
        return serviceLogoName;
    }
    
    /**
     * @return the serviceName
     */
    public final String getServiceName() {
        return serviceName;
    }
    
    /**
     * @return the serviceVersion
     */
    public final String getServiceVersion() {
        return serviceVersion;
    }

    /**
     * @param aid the aid to set
     */
    public final void setAid(String aid) {
        this.aid = aid;
    }

    /**
     * @param downloadReady the downloadReady to set
     */
    public final void setDownloadReady(boolean downloadReady) {
        this.downloadReady = downloadReady;
    }

    /**
     * @param creationDate the creationDate to set
     */
    public final void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }
    
    /**
     * @param serviceBrand the serviceBrand to set
     */
    public final void setServiceBrand(int serviceBrand) {
        this.serviceBrand = serviceBrand;
    }
    
    /**
     * @param serviceId the serviceId to set
     */
    public final void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
    
    /**
     * @param serviceLogoName the serviceLogoName to set
     */
    public final void setServiceLogoName(String serviceLogoName) {
        this.serviceLogoName = serviceLogoName;
    }
    
    /**
     * @param serviceName the serviceName to set
     */
    public final void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }
    
    /**
     * @param serviceVersion the serviceVersion to set
     */
    public final void setServiceVersion(String serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {

        final StringBuilder buffer = new StringBuilder();
        // super.toString() adds the class name and identity hash code. Fields print in
        // alphabetical order, not in declaration order.
        buffer.append("Service ( ").append(super.toString()).append(", ");
        buffer.append("aid = ").append(this.aid).append(", ");
        buffer.append("creationDate = ").append(this.creationDate).append(", ");
        buffer.append("downloadReady = ").append(this.downloadReady)
                .append(", ");
        buffer.append("serviceBrand = ").append(this.serviceBrand)
                .append(", ");
        buffer.append("serviceId = ").append(this.serviceId)
                .append(", ");
        buffer.append("serviceLogoName = ").append(this.serviceLogoName)
        .append(", ");
        buffer.append("serviceName = ").append(this.serviceName)
        .append(", ");
        buffer.append("serviceVersion = ").append(this.serviceVersion)
                .append(", ");
        buffer.append(" )");

        return buffer.toString();

    }

}
