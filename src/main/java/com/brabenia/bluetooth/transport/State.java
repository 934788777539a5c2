/*
 * Lifecycle states that Gatt and Spp set and return from getConnectionState.
 */
package com.brabenia.bluetooth.transport;

enum State
{
    ERROR,
    OPENING,
    OPEN,
    CLOSING,
    CLOSED,
    NONE
}
