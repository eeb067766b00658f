/*
 * Constants naming a database, its "cache" table and that table's columns for URL, HTTP headers,
 * command, file, size and download time, plus schema version 2.
 */
package com.meltelio.android.onavoid.service.proxy.cache;

public class DBConsts {

    final public static String DATABASE_NAME = "meltelio_accelerator_storage";

    final public static String CACHE_TABLE_NAME = "cache";

    final public static String CACHE_URL = "url";
    final public static String CACHE_HTTP_HEADERS = "http_headers";
    final public static String CACHE_COMMAND_LINE = "command";
    final public static String CACHE_FILE = "file";
    final public static String CACHE_SIZE = "size";
    final public static String CACHE_DOWNLOAD_TIME = "download_time";

    final static public int DATABASE_VERSION = 2;
}
