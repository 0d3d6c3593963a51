package com.valnetra.server.services;

import com.valnetra.server.exceptions.AccServerException;

import java.text.MessageFormat;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for SQL Server objects made by the server.
 */
public class MsSqlUtilsService {
    private static final Logger logger = LoggerFactory.getLogger(MsSqlUtilsService.class);

    /**
     * A regular SQL Server identifier: up to 128 characters, starting with a letter or an underscore,
     * followed by letters, digits, '@', '$', '#' or '_'.
     */
    private static final Pattern DATABASE_NAME_PATTERN = Pattern.compile("^[\\p{L}_][\\p{L}\\p{Nd}@$#_]{0,127}$");

    public MsSqlUtilsService() {
        logger.debug("{} created", getClass().getSimpleName());
    }

    public void validateDatabaseName(String databaseName) throws AccServerException {
        logger.debug("validateDatabaseName ''{}''", databaseName);
        if (StringUtils.isBlank(databaseName)) {
            throw new AccServerException("The VDB cannot start without defined Database Name.");
        }
        if (!DATABASE_NAME_PATTERN.matcher(databaseName).matches()) {
            throw new AccServerException(MessageFormat.format(
                    "Cannot start VDB. ''{0}'' is not a valid SQL Server database name: it must start with a letter or ''_'', "
                            + "contain only letters, digits, ''@'', ''$'', ''#'', ''_'' and be at most 128 characters long.",
                    databaseName));
        }
    }
}
