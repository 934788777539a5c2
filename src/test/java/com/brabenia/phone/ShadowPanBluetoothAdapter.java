package com.brabenia.phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Stands in for the phone's Bluetooth PAN profile, which Robolectric's adapter lacks: asked for
 * the first time, the adapter has one, with tethering off until the phone turns it on
 * (ShadowBluetoothPan). Other profiles are Robolectric's own.
 */
@Implements(BluetoothAdapter.class)
public class ShadowPanBluetoothAdapter extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean getProfileProxy(Context context, BluetoothProfile.ServiceListener listener, int profile) {
        if (profile == BluetoothProfile.PAN && !hasActiveProfileProxy(profile)) {
            setProfileProxy(profile, (BluetoothProfile) Shadow.newInstanceOf("android.bluetooth.BluetoothPan"));
        }
        return super.getProfileProxy(context, listener, profile);
    }
}
