/*
 * Checks the audio settings screen. Values are loaded from the camera, changed through a seek bar,
 * popup lists and a switch, and saved with ok. They are then read back both from the camera and
 * from the screen reopened. openAudio takes the volume label it expects, and that label showing is
 * the sign that the camera's settings have loaded.
 */
package com.dorsavik.s680;

import static com.dorsavik.s680.ScreenTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingAudioActivityTest extends SettingsTestBase {

    /**
     * vol is the text the volume label has to show, "80" before any save.
     */
    private SettingAudioActivity openAudio(String vol) {
        openHub();
        SettingAudioActivity a = openRow(hub.getString(R.string.setting_audio), SettingAudioActivity.class);
        waitFor("the audio settings", () -> text(a, R.id.input_vol_tv).equals(vol));
        return a;
    }

    /** Microphone volume, encoder and echo cancelling saved, and shown again. */
    @Test
    public void savesTheAudioSettings() throws Exception {
        SettingAudioActivity a = openAudio("80");
        assertEquals("G711A", text(a, R.id.andio_encode_tv));
        SeekBar vol = a.findViewById(R.id.input_vol_sb);
        vol.setProgress(30);
        // setProgress does not call onStopTrackingTouch, so the listener is called directly, as
        // lifting a finger would.
        shadowOf(vol).getOnSeekBarChangeListener().onStopTrackingTouch(vol);
        a.findViewById(R.id.andio_encode_lay).performClick();
        // Popup item 1 picks the encoder the camera then reports as G711U.
        popupList().performItemClick(null, 1, 1);
        a.findViewById(R.id.audio_aec_enable_btn).performClick();
        a.findViewById(R.id.ok_btn).performClick();
        // The screen finishing marks the save as done.
        waitFor("saved", a::isFinishing);
        assertEquals(a.getString(R.string.str_set_audio_success), ShadowToast.getTextOfLatestToast());

        JSONObject cfg = ask(1060, "null");
        assertEquals(30, cfg.getJSONObject("AudioInCfg").getInt("Vol"));
        assertEquals("G711U", cfg.getJSONObject("AudioInCfg").getString("Enc"));
        assertTrue(cfg.getBoolean("AecEnable"));
        SettingAudioActivity again = openAudio("30");
        assertEquals("G711U", text(again, R.id.andio_encode_tv));
        assertTrue(switchedOn(again, R.id.audio_aec_enable_btn));
    }

    /** Stereo can be picked, and touching the bitrate slider keeps the camera's bitrate. */
    @Test
    public void stereoAndTheBitrateAreKept() throws Exception {
        SettingAudioActivity a = openAudio("80");
        SeekBar bitrate = a.findViewById(R.id.bitrate_sb);
        // Only the stop callback is fired and the slider is never moved; the bitrate read back has
        // to stay 64000.
        shadowOf(bitrate).getOnSeekBarChangeListener().onStopTrackingTouch(bitrate);
        a.findViewById(R.id.audio_channel_lay).performClick();
        // Two channel choices are offered; item 1 is stereo, saved as Chnl 2.
        assertEquals(2, popupList().getAdapter().getCount());
        popupList().performItemClick(null, 1, 1);
        assertEquals(a.getString(R.string.str_audio_stereo), text(a, R.id.audio_channel_tv));
        a.findViewById(R.id.ok_btn).performClick();
        waitFor("saved", a::isFinishing);

        JSONObject cfg = ask(1060, "null").getJSONObject("AudioInCfg");
        assertEquals(2, cfg.getInt("Chnl"));
        assertEquals(64000, cfg.getInt("Bitrate"));
    }
}
