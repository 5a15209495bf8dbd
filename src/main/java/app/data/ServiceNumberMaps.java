/*
 * Keeps the same map objects as the given ServicesNumbers, so changes made through either side
 * show up in the other.
 */
package app.data;

import ar.com.soltator.ezturnscast.database.ServicesNumbers;

import java.util.Map;

/**
 * Holds the services and customers maps of a {@link ServicesNumbers}.
 */
public class ServiceNumberMaps {

    private final Map<String, Long> services;

    private final Map<String, Long> customers;

    /**
     * A null argument throws NullPointerException when its fields are read.
     */
    public ServiceNumberMaps(ServicesNumbers servicesNumbers) {
        this.services = servicesNumbers.services;
        this.customers = servicesNumbers.customers;
    }

    public Map<String, Long> getCustomers() {
        return customers;
    }

    public Map<String, Long> getServices() {
        return services;
    }
}
