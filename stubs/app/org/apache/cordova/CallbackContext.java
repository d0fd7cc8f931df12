// Stand-in for org.apache.cordova.CallbackContext of the Cordova framework (not served by a registry):
// only success(String) and error(String), which the plug-ins com.belvalin.cordova.* call.
package org.apache.cordova;

/**
 * The answer to one call of the page. As in Cordova, the first success or error ends the call and a
 * later one is dropped; the host overrides send to show the answer.
 */
public class CallbackContext {

    private boolean finished;

    public void success(String message) {
        answer(true, message);
    }

    public void error(String message) {
        answer(false, message);
    }

    private synchronized void answer(boolean ok, String message) {
        if (finished) {
            return;
        }
        finished = true;
        send(ok, message);
    }

    /** Where the answer goes: the host's page. */
    protected void send(boolean ok, String message) {
    }
}
