/*
 * Round-trips several JSONStructProtocal config structs. Each test fills a struct, writes it with
 * toJSONString, parses that JSON into a new struct with parseJSON and compares fields. The structs
 * are inner classes, so each one is made through the shared proto instance. parseJSON returns true
 * when the struct is found; a reply without it, or null, gives false. One test reads an
 * auto-upgrade struct's JSON with the larger upgrade config, whose AutoUpgrade member then holds
 * the switch.
 */
package object.p2pipcam.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONStructProtocalTest {
    /**
     * Outer instance needed by every proto.new call below.
     */
    private final JSONStructProtocal proto = new JSONStructProtocal();

    private IPCNetPeriod_st period(int start, int end) {
        IPCNetPeriod_st p = new IPCNetPeriod_st();
        p.Start = start;
        p.End = end;
        return p;
    }

    @Test
    public void motionAlarmSetPayloadParsesBackAndShowsArmedStateToTheDeviceList() throws Exception {
        JSONStructProtocal.IPCNetMdAlarmCfg_st set = proto.new IPCNetMdAlarmCfg_st();
        set.Enable = true;
        // Only Week[3] gets a period; Week[2] is later checked to stay empty.
        set.Week[3].Enable = true;
        set.Week[3].Period.add(period(80000, 173000));
        // -1 has every bit set, so the mask byte comes back whole or not at all.
        set.md.Area.BitMask[5] = -1;
        set.md.Sensitive = 7;
        set.Operation.SnapCfg.UploadCfg.P2P = true;
        set.Operation.RecCfg.RecTime = 60;
        set.Operation.PresetInfo.PresetName = "door";
        // The written JSON holds an Alarm object whose Enable is the armed flag.
        JSONObject sent = new JSONObject(set.toJSONString());
        // DeviceListAdapter reads the armed state from this path of the cached config.
        assertTrue(sent.getJSONObject("Alarm").getBoolean("Enable"));

        JSONStructProtocal.IPCNetMdAlarmCfg_st got = proto.new IPCNetMdAlarmCfg_st();
        assertTrue(got.parseJSON(sent));
        assertTrue(got.Enable);
        assertEquals(8, got.Week.length);
        // The parsed Week[3] carries Day 3, matching its index.
        assertEquals(3, got.Week[3].Day);
        assertEquals(173000, got.Week[3].Period.get(0).End);
        assertTrue(got.Week[2].Period.isEmpty());
        assertArrayEquals(set.md.Area.BitMask, got.md.Area.BitMask);
        assertEquals(7, got.md.Sensitive);
        assertTrue(got.Operation.SnapCfg.UploadCfg.P2P);
        assertEquals(60, got.Operation.RecCfg.RecTime);
        assertEquals("door", got.Operation.PresetInfo.PresetName);
    }

    @Test
    public void recorderConfigParsesBackWithScheduleAndCard() throws Exception {
        JSONStructProtocal.IPCNetRecordCfg2_st set = proto.new IPCNetRecordCfg2_st();
        set.RecMinsOption = new int[]{5, 10, 30};
        set.RecMins = 2;
        // 5000000000 is beyond int range, so this checks that ReserveSize keeps a long value
        // through JSON.
        set.ReserveSize = 5000000000L;
        set.RecTime[0].Enable = true;
        set.RecTime[0].Period.add(period(0, 235959));
        set.DiskInfo.Path = "/mnt/sd";
        set.DiskInfo.Total = 30000;

        JSONStructProtocal.IPCNetRecordCfg2_st got = proto.new IPCNetRecordCfg2_st();
        assertTrue(got.parseJSON(new JSONObject(set.toJSONString())));
        // The option array comes back element for element.
        assertArrayEquals(new int[]{5, 10, 30}, got.RecMinsOption);
        assertEquals(2, got.RecMins);
        assertEquals(5000000000L, got.ReserveSize);
        assertEquals(235959, got.RecTime[0].Period.get(0).End);
        assertEquals("/mnt/sd", got.DiskInfo.Path);
        assertEquals(30000, got.DiskInfo.Total);
    }

    @Test
    public void autoUpgradeSwitchIsReadByTheUpgradeConfig() throws Exception {
        JSONStructProtocal.IPCNetAutoUpgrade_st set = proto.new IPCNetAutoUpgrade_st();
        set.AutoUpgrade = true;
        JSONStructProtocal.IPCNetUpgradeCfg_st got = proto.new IPCNetUpgradeCfg_st();
        // The auto-upgrade struct's JSON is accepted by the upgrade config, which places the
        // switch in its nested AutoUpgrade struct.
        assertTrue(got.parseJSON(new JSONObject(set.toJSONString())));
        assertTrue(got.AutoUpgrade.AutoUpgrade);
    }

    @Test
    public void replyWithoutTheStructIsRejected() throws Exception {
        JSONStructProtocal.IPCNetWirelessConfig_st wifi = proto.new IPCNetWirelessConfig_st();
        // A reply holding only ret -1 has no wireless struct, so parsing fails; a null object also
        // gives false rather than throwing.
        assertFalse(wifi.parseJSON(new JSONObject("{\"ret\":-1}")));
        assertFalse(wifi.parseJSON(null));
        wifi.SSID = "home";
        wifi.Ctrl = -1;
        JSONStructProtocal.IPCNetWirelessConfig_st got = proto.new IPCNetWirelessConfig_st();
        // A filled struct parses back, and its SSID is checked.
        assertTrue(got.parseJSON(new JSONObject(wifi.toJSONString())));
        assertEquals("home", got.SSID);
    }
}
