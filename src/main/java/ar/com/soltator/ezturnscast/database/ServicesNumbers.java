/*
 * Holds two maps of string keys to numbers read from Firebase Realtime Database; the empty
 * constructor lets the database mapper create it, and the other stores the given maps without
 * copying.
 */
package ar.com.soltator.ezturnscast.database;

import com.google.firebase.database.IgnoreExtraProperties;

import java.util.Map;

@IgnoreExtraProperties
public class  ServicesNumbers {
    public Map<String, Long> services;
    public Map<String, Long> customers;

    public ServicesNumbers() {
    }

    public ServicesNumbers(Map<String, Long> services, Map<String, Long> customers) {
        this.services = services;
        this.customers = customers;
    }
}
