package com.brabenia.phone;

import android.app.Application;
import android.media.MediaFormat;
import android.net.Uri;

import com.brabenia.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stands in for what a phone gives the app and Robolectric leaves out, set up before each run
 * (the README start and every test alike; registered in META-INF/services): an external media
 * directory, the app's raw sounds playable by the media player, and a video encoder with an input
 * surface. robolectric.properties adds a current phone's screen, native graphics, the geocoder and
 * the Bluetooth adapter's PAN profile.
 */
public class Phone implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.addExternalDir("external");
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowSurfaceEncoder.CONFIG);
        ShadowMediaPlayer.setMediaInfoProvider(Phone::rawSound);
    }

    /** A raw resource of the app, by its name or its id, as the media player gets it; its length from its WAV header. */
    private static ShadowMediaPlayer.MediaInfo rawSound(DataSource source) {
        Application app = RuntimeEnvironment.getApplication();
        String base = "android.resource://" + app.getPackageName() + "/";
        for (Field raw : R.raw.class.getFields()) {
            try {
                int id = raw.getInt(null);
                if (!source.equals(DataSource.toDataSource(app, Uri.parse(base + "raw/" + raw.getName())))
                        && !source.equals(DataSource.toDataSource(app, Uri.parse(base + id)))) continue;
                try (InputStream wav = app.getResources().openRawResource(id)) {
                    return new ShadowMediaPlayer.MediaInfo(wavMillis(new DataInputStream(wav)), 0);
                }
            } catch (IllegalAccessException | IOException e) {
                throw new IllegalStateException(raw.getName(), e);
            }
        }
        return null; // not a sound of the app: the media player refuses it
    }

    /** RIFF chunks: the byte rate from "fmt ", the length from "data". */
    private static int wavMillis(DataInputStream wav) throws IOException {
        wav.skipNBytes(12);
        long byteRate = 0;
        while (true) {
            byte[] id = new byte[4];
            wav.readFully(id);
            int size = Integer.reverseBytes(wav.readInt());
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("data")) return (int) (size * 1000L / byteRate);
            if (chunk.equals("fmt ")) {
                wav.skipNBytes(8);
                byteRate = Integer.reverseBytes(wav.readInt()) & 0xFFFFFFFFL;
                size -= 12;
            }
            wav.skipNBytes(size + (size & 1));
        }
    }
}
