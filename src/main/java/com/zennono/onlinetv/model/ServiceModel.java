package com.zennono.onlinetv.model;

/**
 * One bookable service from the server's price list. The price stays text, as shown, and is
 * parsed by whoever adds it up.
 */
public class ServiceModel {
    private final String service, price, telecastTime, serviceId;

    public ServiceModel(String service, String price, String telecastTime, String serviceId) {
        this.service = service;
        this.price = price;
        this.telecastTime = telecastTime;
        this.serviceId = serviceId;
    }

    public String getServiceName() {
        return service;
    }

    public String getServicePrice() {
        return price;
    }

    /**
     * "" when the server gave no telecast time.
     */
    public String getTelecastTiming() {
        return telecastTime;
    }
}
