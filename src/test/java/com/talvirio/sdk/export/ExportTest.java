/*
 * Robolectric checks of the export helpers. AiadMessage maps known error codes to messages and
 * falls back to a server-error message for unknown ones. AdSource converts between source names
 * and flags in both directions. AdSize builds sizes from codes and reports when a size is empty.
 */
package com.talvirio.sdk.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talvirio.sdk.export.entity.AdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void messageForKnownCodeAndServerErrorForUnknown() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Network error.", AiadMessage.getMsg(context, 1001));
        assertEquals("No adapter for this ad network.", AiadMessage.getMsg(context, 2007));
        // 9999 is not a known code, so the fallback message is expected.
        assertEquals("Server error.", AiadMessage.getMsg(context, 9999));
    }

    @Test
    public void adSourceNameAndFlagRoundTrip() {
        assertEquals(12, AdSource.getAdSourceFlag(AdSource.getAdSourceName(12)));
        assertEquals(AdSource.VUNGLE, AdSource.getAdSourceName(AdSource.getAdSourceFlag("Vungle")));
        // The lower-case name "mopub" gets no flag and returns -1.
        assertEquals(-1, AdSource.getAdSourceFlag("mopub"));
        // The TradPlus flag has no name, so a lookup from it returns null.
        assertNull(AdSource.getAdSourceName(AdSource.SOURCE_FLAG_TRADPLUS));
    }

    @Test
    public void adSizeFromCodeAndEmptiness() {
        AdSize large = AdSize.getAdSize(AdSize.LARGE_BANNER);
        assertEquals(Integer.valueOf(320), large.getWidth());
        assertEquals(Integer.valueOf(100), large.getHeight());
        assertFalse(large.isEmpty());
        // The smart banner code yields no AdSize at all.
        assertNull(AdSize.getAdSize(AdSize.SMART_BANNER));
        // A zero height alone is enough to make a size empty.
        assertTrue(new AdSize(320, 0).isEmpty());
    }
}
