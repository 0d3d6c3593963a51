/*
 * Shared directory names; both command services run their scripts inside DIR_CURRENT.
 */
package com.valnetra;

public interface Constants {
    String DIR_ARCHIVE = "archive";
    String DIR_CURRENT = "current";
}
