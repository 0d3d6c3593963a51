package com.valnetra.server.enums;

/**
 * Lowercase constants, so valueOf accepts only "json" or "csv".
 */
public enum EventDownloadFileTypeEnum {
    json, csv
}
