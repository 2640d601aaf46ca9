/*
 * Holds the app-specific C2D_MESSAGE permission name as a string constant.
 */
package com.galdarix.videodownloader;

public final class PermissionConstants {
    public static final class MessagingPermission {
        public static final String c2dMessage = "com.galdarix.videodownloader.permission.C2D_MESSAGE";
    }
}
