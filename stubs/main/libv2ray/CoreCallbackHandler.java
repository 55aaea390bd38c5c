/*
 * Stand-in for libv2ray.CoreCallbackHandler of the Xray core's gomobile library (libv2ray AAR),
 * which no registry serves. Only the members the app implements: the core calls startup when its
 * loop is up and shutdown when it has stopped; onEmitStatus carries status lines.
 */
package libv2ray;

public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long status, String message);
}
