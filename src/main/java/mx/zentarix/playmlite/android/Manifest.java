/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package mx.zentarix.playmlite.android;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "mx.zentarix.playmlite.android.permission.C2D_MESSAGE";
    }
}
