/*
 * Checks BleConfig.Builder through the getters of a BleEngine. Defaults overwrite the setters
 * unless setDefaultValue(false) is given, and build refuses a MAC match without a MAC, a name
 * match without a name, or config UUID without a profile.
 */
package com.drabeno.library.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.drabeno.library.profile.SmartPenProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildPutsDefaultsOverTheSettersUnlessTurnedOff() {
        // The default config: NONE matching, with auto scan, auto connect and auto notify all on.
        BleEngine defaults = new BleEngine(BleConfig.createDefault(context));
        assertEquals(BleConfig.MatchType.NONE, defaults.getMatchType());
        assertTrue(defaults.isAutoScan() && defaults.isAutoConnect() && defaults.isAutoNotify());

        // Setters without setDefaultValue(false) are overwritten: the MAC match falls back to NONE
        // and RSSI notify is off.
        BleEngine overwritten = new BleEngine(new BleConfig.Builder(context)
                .setMatchType(BleConfig.MatchType.MAC).setBluetoothMac("D0:B5").setRSSINotify().build());
        assertEquals(BleConfig.MatchType.NONE, overwritten.getMatchType());
        assertFalse(overwritten.isRSSINotify());

        // With defaults off the setters stand, and auto scan stays off because it was never set.
        BleEngine kept = new BleEngine(new BleConfig.Builder(context).setDefaultValue(false)
                .setMatchType(BleConfig.MatchType.MAC).setBluetoothMac("D0:B5").setRSSINotify().build());
        assertEquals(BleConfig.MatchType.MAC, kept.getMatchType());
        assertTrue(kept.isRSSINotify() && !kept.isAutoScan());
    }

    @Test
    public void buildRefusesAMissingMacNameOrProfile() {
        // Each builder lacks one required value (a MAC, a name, a profile), and each must fail
        // with NullPointerException.
        BleConfig.Builder[] refused = {
                new BleConfig.Builder(context).setDefaultValue(false).setMatchType(BleConfig.MatchType.MAC),
                new BleConfig.Builder(context).setDefaultValue(false).setMatchType(BleConfig.MatchType.NAME),
                new BleConfig.Builder(context).setConfigUUID(true).setDefaultValue(false),
        };
        for (BleConfig.Builder builder : refused) {
            try {
                builder.build();
                fail();
            } catch (NullPointerException expected) {
            }
        }
        // The third case again, with a profile added; it builds without error.
        new BleConfig.Builder(context).setDefaultValue(false).setConfigUUID(true).setProfile(new SmartPenProfile()).build();
    }
}
