/*
 * Builds zfs command strings for encrypted datasets and volumes that read a raw key from a local
 * key file, and manages that key file. The key is loaded or created once per instance during field
 * initialisation, right after the BaseService constructor runs. On the first run the code creates
 * open-zfs-encryption.key in the working directory, limits it to the owner and writes a new key;
 * later runs read its first line. The command builders embed only the key file's absolute path,
 * never the key itself.
 */
package com.valnetra.server.services;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.model.Volume;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class OpenZfsEncryptionService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(OpenZfsEncryptionService.class);

    public static final String SECURITY_KEY_FILE = "open-zfs-encryption.key";

    /**
     * Initialised before the constructor body, which is why the constructor declares IOException:
     * failing to create or read the key file aborts construction.
     */
    public final String SECURITY_KEY = computeIfAbsentSecurityKey();

    @Inject
    public OpenZfsEncryptionService(ServerAppConfiguration configuration,
                                    SettingsService settingsService,
                                    EventService eventService) throws IOException {
        super(configuration, settingsService, eventService);
        logger.debug("{} created", this.getClass().getSimpleName());
    }

    /**
     * For pool tank and volume v1, the dataset is tank/v1 mounted at /tank/v1, with keylocation
     * pointing at the absolute key file path.
     */
    public String createVolumeCommand(String poolName, String volumeName) {
        return MessageFormat.format("sudo zfs create -o encryption=on -o keyformat=raw -o keylocation=file://{0} -o mountpoint=/{1}/{2} {1}/{2}",
                getSecurityKeyFilePathLocation(),
                poolName,
                volumeName);
    }

    /**
     * -s -V makes a sparse volume of the given size; the # pattern prints the number without
     * grouping, so 1500 becomes 1500G rather than 1,500G.
     */
    public String createVolumeCommandWithFixedSize(String poolName, String volumeName, int capacityGb) {
        return MessageFormat.format("sudo zfs create -o encryption=on -o keyformat=raw -o keylocation=file://{3} -s -V {0,number,#}G {1}/{2}",
                capacityGb,
                poolName,
                volumeName,
                getSecurityKeyFilePathLocation());
    }

    public String getSecurityKeyFilePathLocation() {
        return new File(getSecurityKeyFilePath()).getAbsolutePath();
    }

    /**
     * Returns the text of the zfs get command for the volume's id, and logs that same text; it
     * does not run the command.
     */
    public String getEncryptionStatus(Volume volume) {
        String output = String.format("zfs get encryption,keystatus,keyformat %s", buildVolumeRefForCommand(volume));
        logger.info("Encryption status for {}-{}: {}", volume.getId(), volume.getName(), output);
        return output;
    }

    private String computeIfAbsentSecurityKey() throws IOException {
        File file = new File(getSecurityKeyFilePath());
        // createNewFile atomically returns false when the file already exists, so a key is
        // generated only on the first run.
        boolean created = file.createNewFile();
        if (created) {
            //we should not write twice in this file
            String key = generateKey();
            // Read and write permissions are removed for everyone, then granted back to the owner
            // only, before the key is written.
            file.setReadable(false, false);
            file.setWritable(false, false);
            file.setWritable(true, true);
            file.setReadable(true, true);
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
                bw.write(key);
            }
            return key;
        } else {
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                // Only the first line is used; an empty file yields null.
                return br.readLine();
            }
        }
    }

    String buildVolumeRefForCommand(Volume volume) {
        return volume.getId();
    }

    String getSecurityKeyFilePath() {
        return SECURITY_KEY_FILE;
    }

    /**
     * A random UUID with its dashes removed, giving 32 hexadecimal characters.
     */
    String generateKey() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }
}
