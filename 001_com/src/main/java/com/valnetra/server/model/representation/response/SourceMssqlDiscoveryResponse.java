package com.valnetra.server.model.representation.response;

/**
 * An item of the MSSQL discovery on a source agent.
 */
public class SourceMssqlDiscoveryResponse extends MssqlDiscoveryResponse {
}
