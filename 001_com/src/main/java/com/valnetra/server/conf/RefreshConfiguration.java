/*
 * Plain mutable holder of refresh and log intervals, with chained setters and both empty and
 * all-field constructors.
 */
package com.valnetra.server.conf;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Accessors(chain = true)
public class RefreshConfiguration {
    public long refreshIntervalSec;
    public long logErrorIntervalMin;
    public long logWarningIntervalMin;
    public long nativeBackupRefreshIntervalSec;
}
