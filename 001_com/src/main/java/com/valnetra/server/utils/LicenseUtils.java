/*
 * Returns key strings from native methods, loading the platform's native library on first use.
 * Each getKey checks the static libraryLoaded flag, which loadLibrary sets only after System.load
 * succeeds; a failed load is logged rather than thrown, so the flag stays false and the next call
 * retries.
 */
package com.valnetra.server.utils;

import com.valnetra.server.exceptions.LicenseException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtils {

	private static final Logger logger = LoggerFactory.getLogger(LicenseUtils.class);

	private static native String getA(String path);

	private static native String getB(String path);

	private static boolean libraryLoaded = false;

	/**
	 * Returns the native result for the given path as is, with no empty check or wrapping.
	 */
	public static String getKey(String path) {
		if (!libraryLoaded) {
			loadLibrary();
		}
		return getB(path);
	}

	public static String getKey() throws LicenseException {
		if (!libraryLoaded) {
			loadLibrary();
		}
		String key = "";
		try {
			key = getA("");
			// An empty or null result is rejected; this exception and any other from the native
			// call are rethrown as a LicenseException carrying the stack trace text.
			if (StringUtils.isEmpty(key)) {
				throw new LicenseException("Error get key");
			}
			return key;
		} catch (Exception e) {
			throw new LicenseException("Error get key: " + ExceptionUtils.getStackTrace(e));
		}
	}

	// Extracts the platform-specific native library from the classpath to a temp file and loads it
	private static void loadLibrary() {
		try {
			String libraryPath = "/jni/{0}/aHolder.{1}";
			switch (SystemUtils.getOperationSystem()) {
				case WINDOWS:
					libraryPath = MessageFormat.format(libraryPath, "x86_64-Windows", "dll");
					break;
				case LINUX:
					libraryPath = MessageFormat.format(libraryPath, "x86_64-Linux", "so");
					break;
				case MACOS:
					libraryPath = MessageFormat.format(libraryPath, "x86_64-Darwin", "lib");
					break;
				default:
			}
			// System.load needs a file-system path, so the classpath resource is copied to a temp
			// file that is removed when the JVM exits.
			File libraryFile = File.createTempFile("lib_", ".temp");
			libraryFile.deleteOnExit();
			Files.copy(LicenseUtils.class.getResourceAsStream(libraryPath), libraryFile.getAbsoluteFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.load(libraryFile.getAbsolutePath());
			libraryLoaded = true;
		} catch (Exception e) {
			LicenseUtils.logger.warn(MessageFormat.format("Error load library 'aHolder':  {0} ", ExceptionUtils.getStackTrace(e)));
		}
	}
}
