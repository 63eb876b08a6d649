package com.syvovex.wallet.domain;

/**
 * A plain mutable key and value pair. Both start as null, and either may be set back to null.
 */
public class KeyValue {

    private String key;
    private String value;

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

}
