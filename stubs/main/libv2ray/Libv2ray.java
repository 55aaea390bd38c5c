/*
 * Stand-in for libv2ray.Libv2ray of the Xray core's gomobile library (libv2ray AAR), which no
 * registry serves. Only the members the app calls: initCoreEnv remembers the directory holding
 * geoip.dat and geosite.dat, and newCoreController makes a controller reporting to the callback.
 */
package libv2ray;

import java.io.File;

public abstract class Libv2ray {
    private Libv2ray() {
    }

    /** The directory of the geo files, set by initCoreEnv; null before it. */
    static volatile File envDir;

    /** Sets up the core environment: the geo files are read from envPath. */
    public static void initCoreEnv(String envPath, String key) {
        envDir = new File(envPath);
    }

    public static CoreController newCoreController(CoreCallbackHandler callback) {
        return new CoreController(callback);
    }
}
