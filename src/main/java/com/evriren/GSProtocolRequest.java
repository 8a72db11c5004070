package com.evriren;

/**
 * Java side of the engine's game-server requests. The engine makes them itself (makeGSRequest)
 * and this app's Java code starts none, so a finished request is only logged here.
 */
public class GSProtocolRequest {
    public static void onFinished(int requestID, boolean gsError, String result) {
        AMTActivity.log("GSProtocolRequest", "Request " + requestID + (gsError ? " failed: " : " finished: ") + result);
    }
}
