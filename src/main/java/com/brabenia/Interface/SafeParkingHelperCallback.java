/*
 * Listener used by SafeParkingHelper for countdown ticks in milliseconds left, finish,
 * cancellation and request outcome.
 */
package com.brabenia.Interface;

public interface SafeParkingHelperCallback {
    void onSPNTick(long millisUntilFinished);
    void onSPNFinish();
    void onSPNStopCallSuccess(String response);
    void onSPNStopCallFailure(String error);
    void onSPNTimerCancelled();
}
