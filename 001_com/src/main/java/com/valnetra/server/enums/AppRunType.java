/*
 * Names the two run modes: independent and aws_centric_native.
 */
package com.valnetra.server.enums;

public enum AppRunType {
    independent,
    aws_centric_native
}
