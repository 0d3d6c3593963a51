/*
 * Maps license fields to the certificate name attribute keys holding them.
 */
package com.valnetra.server.enums;

public enum CertificateParameters {
    CUSTOMER_ID("CN"),
    LICENSE_ID("OU"),
    PARALLELS_COUNT("O"),
    MEGABYTES_COUNT("L"),
    DB_SIZE_BYTES("DC"),
    LICENSE_TYPE("C"),
    AI_ALLOWED("ST"),
    PRODUCT_NAME("OID.1.2.3.4.5.6.7.8.9.1")
    ;
    private final String name;

    CertificateParameters(String name) {
        this.name = name;
    }

    /**
     * Compares against the attribute key, not the constant name, so LICENSE_ID matches "OU".
     */
    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }

    @Override
    public String toString() {
        return name;
    }
}
