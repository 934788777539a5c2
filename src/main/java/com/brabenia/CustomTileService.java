/*
 * Runs a Quick Settings tile that switches between two notification modes and keeps its last state
 * in the "NOTIF_INFO" preferences. When the tile starts listening, the saved state is loaded and
 * drawn. A click flips the state, while adding the tile applies the saved state again without
 * flipping it. Each change is drawn on the tile, saved, and then read back from the tile to choose
 * SILENT for active or BRABENIA_DEFAULT otherwise. Removing the tile sets BRABENIA_DEFAULT.
 */
package com.brabenia;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

public class CustomTileService extends TileService {
    private static final String TAG = "com.brabenia.CustomTileService";
    private String LAST_QUICK_TILE_STATE = "LAST_QUICK_TILE_STATE";
    /**
     * -1 means the state has not been read from preferences yet; changeTileState loads it whenever
     * the value is negative.
     */
    public int tileState = -1 ;

    @Override
    public void onStartListening() {
        super.onStartListening();
        SharedPreferences sp = getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);
        tileState = sp.getInt(LAST_QUICK_TILE_STATE, Tile.STATE_INACTIVE);
        updateTile();
    }

    @Override
    public void onClick() {
        super.onClick();
        changeTileState(true);
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        changeTileState(false);
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        NotifManager.updateNotifMode(NotifManager.NOTIFICATION_MODE.BRABENIA_DEFAULT);
    }

    private void changeTileState(boolean incrementState) {
        if(tileState < 0) {
            SharedPreferences sp = getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE);
            tileState = sp.getInt(LAST_QUICK_TILE_STATE, Tile.STATE_INACTIVE);
        }

        // A stored unavailable state counts as inactive, so a click then moves the tile to active.
        if(tileState == Tile.STATE_UNAVAILABLE) tileState = Tile.STATE_INACTIVE ;

        // Only a click toggles; with false the loaded state is applied and saved as it is.
        if(incrementState) tileState = (tileState == Tile.STATE_ACTIVE) ? Tile.STATE_INACTIVE  : Tile.STATE_ACTIVE;

        updateTile();
        updateNotifMode();
    }

    private void updateTile() {
        Tile tile = super.getQsTile();
        if (tile != null) {
            if(tileState == Tile.STATE_ACTIVE) tile.setLabel(getString(R.string.BRABENIA_TILE_LABEL_MUTE));
            else tile.setLabel(getString(R.string.BRABENIA_TILE_LABEL_UNMUTE));
            tile.setState(tileState);
            tile.updateTile();
        }
    }

    private void updateNotifMode() {
        SharedPreferences.Editor editor = getSharedPreferences("NOTIF_INFO", Context.MODE_PRIVATE).edit();
        // commit writes synchronously, so the new state is stored before the notification mode
        // changes.
        editor.putInt(LAST_QUICK_TILE_STATE, tileState).commit();

        Tile tile = super.getQsTile();

        if (tile != null) {
            // The mode comes from the state updateTile just set on the tile. With no tile, the
            // state is still saved but the mode stays as it was.
            int currentState = tile.getState();
            NotifManager.NOTIFICATION_MODE notificationMode = (currentState != Tile.STATE_ACTIVE) ? NotifManager.NOTIFICATION_MODE.BRABENIA_DEFAULT : NotifManager.NOTIFICATION_MODE.SILENT;
            NotifManager.updateNotifMode(notificationMode);
        }
    }
}
