/*
 * Maps a ZFS compression setting string, in any letter case, to one of six constants and throws
 * AccServerException for anything it does not recognise.
 */
package com.valnetra.server.enums;

import com.valnetra.server.exceptions.AccServerException;
import com.valnetra.server.utils.Utils;

import java.text.MessageFormat;

public enum ZFSCompressionMethod {

    off,
    gzip,
    gzip_n,
    lz4,
    lzjb,
    zle;

    public static ZFSCompressionMethod parse(String string) throws AccServerException {
        string = string.toLowerCase();
        if (string.equals("off"))
            return off;
        if (string.equals("gzip"))
            return gzip;
        // Only the prefix is checked, so "GZIP-9" and also "gzip-x" both give gzip_n; the text
        // after the dash is neither parsed nor kept.
        if (string.startsWith("gzip-"))
            return gzip_n;
        if (string.equals("lz4"))
            return lz4;
        if (string.equals("lzjb"))
            return lzjb;
        if (string.equals("zle"))
            return zle;

        throw new AccServerException(
                MessageFormat.format("Unsupported zfs compression method ''{0}''. Supported methods: {1}. Where N - level of compression, from 1 to 9",
                string, Utils.enumValuesAsStringList(ZFSCompressionMethod.class)));
    }
}
