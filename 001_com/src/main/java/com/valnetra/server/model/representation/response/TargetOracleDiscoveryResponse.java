/*
 * Adds nothing to OracleDiscoveryResponse and only gives this kind of discovery result its own
 * type.
 */
package com.valnetra.server.model.representation.response;

public class TargetOracleDiscoveryResponse extends OracleDiscoveryResponse {
}
