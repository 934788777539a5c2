/*
 * Listener for countdown ticks with milliseconds left, finish, cancellation, and stop-call success
 * or failure.
 */
package com.brabenia.Interface;

public interface FallHelperCallback {
    void onTick(long millisUntilFinished);
    void onFinish();
    void onStopCallSuccess(String response);
    void onStopCallFailure(String error);
    void onTimerCancelled();
}
