/*
 * Holds compile-time constants read across the package: feature switches, size and length limits,
 * the manifest metadata key for the API key, file names built from one prefix, the flush interval
 * in milliseconds, and one shared ServerConfig.
 */
package com.quavabex;

final class Config {
    static final boolean loggingEnabled = true;
    static final boolean mediaUploadEnabled = true;
    static final boolean screenLoggingEnabled = true;
    static final int maxBatchSize = 2000;
    static final int screenshotQuality = 10;
    static final int maxNameLength = 256;
    static final int maxValueLength = 256;
    static final int maxEventsPerSession = 1000;
    static final int batchSize = 100;
    static final String apiKeyMetaDataName = "com.quavabex.ApiKey";
    static final String tag = "lumen";
    static final String prefix = "quavabex";
    /**
     * These resolve to "quavabex.db" and "quavabex.config".
     */
    static final String databaseName = prefix + ".db";
    static final String configFileName = prefix + ".config";
    static final long flushIntervalMs = 5000L;
    /**
     * A single instance is shared. Its fields are not final, so code that changes them changes
     * them for every reader.
     */
    static final UploadClient.ServerConfig serverConfig = new UploadClient.ServerConfig();

    static {
        // Runs once, when the class loads, so the endpoints are set before any code can read
        // serverConfig.
        serverConfig.loggingUrl = "https://api.lumen.example/logging/create-multiple";
        serverConfig.uploadUrl = "https://media.lumen.example/upload";
        serverConfig.appUrl = "https://api.lumen.example/app";
    }
}
