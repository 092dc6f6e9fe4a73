/*
 * Exposes one permission name as a string constant under Manifest.permission.
 */
package jp.co.prilaro.localnotification;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.prilaro.games.starry.permission.C2D_MESSAGE";
    }
}
