/*
 * Process-wide feature switches and limits, kept as public static fields with default values. Any
 * class can read or overwrite them at run time, and nothing here saves them, so each new process
 * starts again from these defaults.
 */
package com.brarovio.mrshopemart.hlp;

public class AppFlags {
    public static boolean fileUploadEnabled = true;

    public static boolean cameraEnabled = true;

    public static boolean galleryEnabled = true;

    public static boolean debugMode = false;

    public static boolean pushEnabled = true;

    public static boolean chatEnabled = true;

    public static boolean ratingEnabled = true;

    public static boolean walletEnabled = true;

    public static boolean maintenanceMode = false;

    public static boolean offlineMode = false;

    public static boolean locationEnabled = true;

    // MIME type pattern
    public static String acceptedFileTypes = "*/*";

    public static int maxAttachments = 3;

    public static int maxItemsPerPage = 10;

    public static int defaultPageSize = 2;
}
