/*
 * Describes one database installation on a destination agent: credentials, home directory, OS
 * user, port, RAC and instance names and a host. The owning agent is held as an object but
 * exchanged in JSON only as its id, through getDstAgentId and setDstAgentId, and each constructor
 * leaves a non-null agent so those accessors have an object to write into. equals and hashCode
 * compare connection details, not the id or descriptive fields, and toString prints the agent by
 * id and the password through Utils.displayPassword.
 */
package com.valnetra.server.model;

import com.valnetra.server.enums.VdbType;
import com.valnetra.server.utils.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

import javax.validation.ValidationException;

public class DstDBHome extends Database {

    /**
     * Hidden from both Swagger and JSON; the agent's id is carried instead by the dstAgentId
     * property.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    private Agent dstAgent;
    @ApiModelProperty(value = "Database type of the VDB", example = "ORACLE", allowableValues = "ORACLE,POSTGRES,MSSQL,MYSQL")
    private VdbType type;
    @ApiModelProperty(value = "Database user", example = "system")
    private String dbUser;
    @ApiModelProperty(value = "Database password", example = "mypassword")
    private String dbPassword;
    @ApiModelProperty(value = "Database home directory", example = "/u01/app/oracle/product/19.0.0/dbhome_1")
    private String dbHomeDir;
    @ApiModelProperty(value = "Operating system user", example = "oracle")
    private String osUser;
    /**
     * A primitive, so an unset port reads as 0 rather than null.
     */
    @ApiModelProperty(value = "Database port", example = "1521")
    private int dbPort;
    /**
     * The RAC and name fields start as empty strings so isRacToRacExecution is false on a fresh
     * object, but the first constructor and the setters may store null here.
     */
    @ApiModelProperty(value = "Oracle RAC instance name", example = "ORCL1")
    private String racInstanceName = "";
    @ApiModelProperty(value = "All Oracle RAC instances", example = "ORCL1,ORCL2")
    private String racInstances = "";
    @ApiModelProperty(value = "Instance name", example = "ORCL")
    private String instanceName = "";
    @ApiModelProperty(value = "Database name", example = "ORCL")
    private String databaseName = "";
    @ApiModelProperty(value = "DNFS enabled", example = "false")
    private boolean dnfsEnabled = false;
    @ApiModelProperty(value = "PXB binaries path", example = "/opt/pxb/bin")
    private String pxbBinariesPath;
    @ApiModelProperty(value = "Host name or IP address", example = "localhost")
    private String host;

    /**
     * dstAgent has no initializer, so it is always null here and an empty DstAgent with no id is
     * created; getDstAgentId then returns that agent's unset id until one is given.
     */
    public DstDBHome() {
        if (null == this.dstAgent) this.dstAgent = new DstAgent();
    }

    /**
     * Takes the agent object directly and falls back to a new DstAgent when null is passed;
     * dnfsEnabled, pxbBinariesPath and host are not parameters and keep false, null and null.
     */
    public DstDBHome(String id,
                     DstAgent dstAgent, VdbType type,
                     String dbUser, String dbPassword,
                     String dbHomeDir, String oracleUser,
                     int dbPort, String name,
                     String description, String version,
                     String racInstanceName, String racInstances,
                     String instanceName, String databaseName) {
        this.id = id;
        this.dstAgent = dstAgent;
        this.type = type;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.dbHomeDir = dbHomeDir;
        this.osUser = oracleUser;
        this.dbPort = dbPort;
        this.name = name;
        this.description = description;
        this.version = version;
        this.racInstanceName = racInstanceName;
        this.racInstances = racInstances;
        this.instanceName = instanceName;
        this.databaseName = databaseName;
        if (null == this.dstAgent) this.dstAgent = new DstAgent();
    }

    /**
     * Takes the agent as an id and wraps it in a new DstAgent; the id goes straight to setId, so
     * the emptiness and length check in setDstAgentId does not apply here.
     */
    public DstDBHome(String id,
                     String dstAgentId, VdbType type, String dbUser,
                     String dbPassword, String dbHomeDir, String oracleUser,
                     int dbPort, String name, String description,
                     String version, String racInstanceName, String racInstances,
                     String instanceName, String databaseName, boolean dnfsEnabled,
                     String pxbBinariesPath, String host) {
        this.id = id;
        this.type = type;
        this.dbUser = dbUser;
        this.dbPassword = dbPassword;
        this.dbHomeDir = dbHomeDir;
        this.osUser = oracleUser;
        this.dbPort = dbPort;
        this.name = name;
        this.description = description;
        this.version = version;
        this.racInstanceName = racInstanceName;
        this.racInstances = racInstances;
        this.instanceName = instanceName;
        this.databaseName = databaseName;
        if (null == this.dstAgent) this.dstAgent = new DstAgent();
        this.dstAgent.setId(dstAgentId);
        this.dnfsEnabled = dnfsEnabled;
        this.pxbBinariesPath = pxbBinariesPath;
        this.host = host;
    }

    /**
     * Jackson ignores the dstAgent field, so this getter is what writes the agent into JSON, as a
     * plain id string or null when no agent is set.
     */
    @ApiModelProperty(value = "Id of the destination agent", example = "123e4567-e89b-12d3-a456-426614174000")
    public String getDstAgentId() {
        return null == dstAgent ? null : dstAgent.getId();
    }

    /**
     * Also the path Jackson uses when reading dstAgentId from JSON. Anything Utils.isEmpty flags,
     * or longer than 10 characters, is rejected: a 10-character id is stored on the existing or a
     * newly created agent, while an 11-character one throws ValidationException and leaves the
     * agent unchanged.
     */
    public void setDstAgentId(String dstAgentId) {
        if (!Utils.isEmpty(dstAgentId) && dstAgentId.length() <= 10) {
            if (null == this.dstAgent) {
                this.dstAgent = new DstAgent();
            }
            this.dstAgent.setId(dstAgentId);
        } else {
            throw new ValidationException("DstAgentId should not be null or empty and must have a size <= 10");
        }
    }

    /**
     * Treats any non-empty racInstances as a RAC target: "ORCL1,ORCL2" or even "ORCL1" gives true,
     * while "" or null gives false; racInstanceName plays no part.
     */
    public boolean isRacToRacExecution() {
        return this.getRacInstances() != null && !this.getRacInstances().isEmpty();
    }

    /**
     * id, name, description, version and dnfsEnabled are left out, so two homes differing only in
     * those compare equal; dstAgent is compared through the agent's own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o || getClass() != o.getClass()) return false;
        DstDBHome that = (DstDBHome) o;
        return dbPort == that.dbPort && Objects.equals(dstAgent, that.dstAgent) && Objects.equals(type, that.type) && Objects.equals(dbUser, that.dbUser) && Objects.equals(dbPassword, that.dbPassword) && Objects.equals(dbHomeDir, that.dbHomeDir) && Objects.equals(osUser, that.osUser) && Objects.equals(racInstanceName, that.racInstanceName) && Objects.equals(racInstances, that.racInstances) && Objects.equals(instanceName, that.instanceName) && Objects.equals(databaseName, that.databaseName) && Objects.equals(pxbBinariesPath, that.pxbBinariesPath) && Objects.equals(host, that.host);
    }

    /**
     * Hashes exactly the fields equals compares, keeping equal homes at equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(dstAgent, type, dbUser, dbPassword, dbHomeDir, osUser, dbPort, racInstanceName, racInstances, instanceName, databaseName, pxbBinariesPath, host);
    }

    @Override
    public String toString() {
        // Shows only the agent's id rather than the agent object, since a DstAgent's generated
        // toString would include its dstDBHomes list and could print this home again; the password
        // goes through Utils.displayPassword instead of appearing as stored.
        return "DstDbHome{" +
                "id='" + id + '\'' +
                ", dstAgentId=" + (null == dstAgent ? null : dstAgent.getId()) +
                ", type='" + type + '\'' +
                ", dbUser='" + dbUser + '\'' +
                ", dbPassword='" + Utils.displayPassword(dbPassword) + '\'' +
                ", dbHomeDir='" + dbHomeDir + '\'' +
                ", osUser='" + osUser + '\'' +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", databaseVersion='" + version + '\'' +
                ", racInstanceName='" + racInstanceName + '\'' +
                ", racInstances='" + racInstances + '\'' +
                ", instanceName='" + instanceName + '\'' +
                ", databaseName='" + databaseName + '\'' +
                ", pxbBinariesPath='" + pxbBinariesPath + '\'' +
                ", host='" + host + '\'' +
                '}';
    }

    public Agent getDstAgent() {
        return this.dstAgent;
    }

    public VdbType getType() {
        return this.type;
    }

    public String getDbUser() {
        return this.dbUser;
    }

    public String getDbPassword() {
        return this.dbPassword;
    }

    public String getDbHomeDir() {
        return this.dbHomeDir;
    }

    public String getOsUser() {
        return this.osUser;
    }

    public int getDbPort() {
        return this.dbPort;
    }

    public String getRacInstanceName() {
        return this.racInstanceName;
    }

    public String getRacInstances() {
        return this.racInstances;
    }

    public String getInstanceName() {
        return this.instanceName;
    }

    public String getDatabaseName() {
        return this.databaseName;
    }

    public boolean isDnfsEnabled() {
        return this.dnfsEnabled;
    }

    public String getPxbBinariesPath() {
        return this.pxbBinariesPath;
    }

    public String getHost() {
        return this.host;
    }

    /**
     * Marked JsonIgnore so JSON can set the agent only through setDstAgentId; passing null here is
     * allowed and makes getDstAgentId return null.
     */
    @JsonIgnore
    public void setDstAgent(Agent dstAgent) {
        this.dstAgent = dstAgent;
    }

    public void setType(VdbType type) {
        this.type = type;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public void setDbHomeDir(String dbHomeDir) {
        this.dbHomeDir = dbHomeDir;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public void setDbPort(int dbPort) {
        this.dbPort = dbPort;
    }

    public void setRacInstanceName(String racInstanceName) {
        this.racInstanceName = racInstanceName;
    }

    public void setRacInstances(String racInstances) {
        this.racInstances = racInstances;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public void setDnfsEnabled(boolean dnfsEnabled) {
        this.dnfsEnabled = dnfsEnabled;
    }

    public void setPxbBinariesPath(String pxbBinariesPath) {
        this.pxbBinariesPath = pxbBinariesPath;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
