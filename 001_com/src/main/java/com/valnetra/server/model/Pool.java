/*
 * Models a storage pool as the API exposes it: identity, capacity figures, server addresses,
 * feature flags, state flags and its disks. Each of the four constructors assigns a different
 * subset of fields, including the inherited type, and only then calls
 * ValidationUtils.validate(this), so the constraint annotations below are checked against the
 * finished object. Lombok generates getters, chained setters that return this, toString, and
 * equals/hashCode that also compare AbstractPool state. Setters do not call validate, so values
 * set after construction are not checked here.
 */
package com.valnetra.server.model;

import com.valnetra.server.validaton.ValidationUtils;

import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter (AccessLevel.PUBLIC)
@Setter @ToString @Accessors(chain = true)
@EqualsAndHashCode(callSuper = true)
public class Pool extends AbstractPool {

    // With NotNull, the Pattern rule requires the whole id to be 1 to 23 characters and not only
    // whitespace. For example, "00000221" passes, "   " fails the lookahead, and a 24-character id
    // fails the length.
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "Pool ID.\n" +
            "This ID is generated during call POST: v1/pool.\n" +
            "All ID's with their corresponding pools can be fetched using GET: v1/pool",
            example = "00000221")
    @NotNull(message = "Should not be empty.")
    @Pattern(regexp = "^(?!\\s*$).{1,23}", message = "Should not be empty. Size must be between 1 and 23")
    protected String id;

    // Bean Validation treats null as valid for Size, so a null name passes, while an empty string
    // fails the minimum of 1.
    @ApiModelProperty(value = "Pool name",
            example = "main_pool")
    @Size(min = 1, max = 50)
    protected String name;

    // No constructor sets either byte count, so both stay 0 until a setter is called.
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "Size of the pool in bytes",
            example = "107374182400")
    private long sizeInBytes;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "Used space in the pool in bytes",
            example = "687091200")
    private long usedInBytes;

    // Nothing in this class derives sizeStr or usedStr from the byte counts, so each string is set
    // on its own.
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "Human-readable string representing the pool size",
            example = "100GB")
    private String sizeStr;

    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "Human-readable string representing the used space in the pool",
            example = "50GB")
    private String usedStr;

    @ApiModelProperty(value = "The registered Northwind central server IP address or host name",
            example = "192.168.1.100")
    private String zfsIp;

    // Only the third and fourth constructors set the two feature flags; the others leave both
    // false.
    @ApiModelProperty(value = "Indicates if compression is enabled for the pool",
            example = "true")
    private boolean compressionEnabled = false;

    @ApiModelProperty(value = "Indicates if encryption is enabled for the pool",
            example = "false")
    private boolean encryptionEnabled;

    @ApiModelProperty(value = "IP address or host name of the central Northwind server that should be accessed from the source servers",
            example = "192.168.1.101")
    private String sourceZfsIp;

    @ApiModelProperty(value = "IP address or host name of the central Northwind server that should be accessed from the target servers",
            example = "192.168.1.102")
    private String targetZfsIp;

    // The second and fourth constructors replace this empty list with the caller's list reference,
    // so later changes to that list show up in the pool, and a null argument leaves disks null.
    @ApiModelProperty(value = "List of disks associated with the pool")
    private List<PoolDisk> disks = new ArrayList<>();

    // No constructor sets locked or degraded, so both start false.
    @ApiModelProperty(accessMode = ApiModelProperty.AccessMode.READ_ONLY,value = "Indicates if the pool is locked",
            example = "false")
    private boolean locked = false;

    @ApiModelProperty(value = "Indicates if the pool is in a degraded state",
            example = "false")
    private boolean degraded = false;

    // Leaves compression, encryption and the source and target addresses at their defaults, and
    // keeps disks empty.
    public Pool(String id, String name, String type, String zfsIp) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.zfsIp = zfsIp;
        ValidationUtils.validate(this);
    }

    public Pool(String id, String name, String type, String zfsIp, List<PoolDisk> disks) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.zfsIp = zfsIp;
        this.disks = disks;
        ValidationUtils.validate(this);
    }

    // The disks list stays the empty default here.
    public Pool(String id, String name, String type, String zfsIp, boolean compressionEnabled, boolean encryptionEnabled, String sourceZfsIp, String targetZfsIp) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.zfsIp = zfsIp;
        this.compressionEnabled = compressionEnabled;
        this.sourceZfsIp = sourceZfsIp;
        this.targetZfsIp = targetZfsIp;
        this.encryptionEnabled = encryptionEnabled;
        ValidationUtils.validate(this);
    }

    // Same as the previous constructor, but also adopts the given disk list.
    public Pool(String id, String name, String type, String zfsIp, boolean compressionEnabled, boolean encryptionEnabled, List<PoolDisk> disks, String sourceZfsIp, String targetZfsIp) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.zfsIp = zfsIp;
        this.disks = disks;
        this.compressionEnabled = compressionEnabled;
        this.sourceZfsIp = sourceZfsIp;
        this.targetZfsIp = targetZfsIp;
        this.encryptionEnabled = encryptionEnabled;
        ValidationUtils.validate(this);
    }


}
