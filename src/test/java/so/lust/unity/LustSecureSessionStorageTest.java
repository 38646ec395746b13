package so.lust.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.Map;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LustSecureSessionStorageTest {
    private static final String PREFS = "lust_session";

    @Before public void setUp() {
        AndroidKeyStoreStandIn.install();
        // Android creates the manifest's providers at app start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(LustSdkInitProvider.class);
    }

    @Test public void savesLoadsAndClearsAnEncryptedSession() throws Exception {
        LustSecureSessionStorage storage = new LustSecureSessionStorage(PREFS);
        storage.save("token-secret", "2026-12-16T00:00:00Z", true, "2026-12-20T00:00:00Z", "player-secret",
                "Player One", "https://example.invalid/a.png", "2026-12-15T18:00:00Z", "2026-12-15T18:05:00Z");
        // load returns the nine values in save's argument order, with the boolean as the string
        // "true".
        assertArrayEquals(new String[] {"token-secret", "2026-12-16T00:00:00Z", "true", "2026-12-20T00:00:00Z",
                "player-secret", "Player One", "https://example.invalid/a.png", "2026-12-15T18:00:00Z",
                "2026-12-15T18:05:00Z"}, storage.load());

        // Reading the same preferences file directly shows what is actually stored.
        Map<String, ?> plain = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
        assertFalse(plain.isEmpty());
        for (Map.Entry<String, ?> entry : plain.entrySet()) {
            String text = entry.getKey() + "=" + entry.getValue();
            // Keys and values are both searched, so the check fails if either holds one of the
            // secret values or that text.
            assertFalse(text, text.contains("token-secret") || text.contains("player-secret") || text.contains("lust_gst"));
        }

        storage.clear();
        assertNull(storage.load());
    }

    @Test public void rejectsABlankTokenAndDropsAnEmptiedField() throws Exception {
        LustSecureSessionStorage storage = new LustSecureSessionStorage(PREFS);
        // A token made only of whitespace is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> storage.save(" ", null, false, null, "p1", null, null, null, null));
        storage.save("t1", "e1", false, null, "p1", "Name", null, null, null);
        // The second save overwrites the first, and an empty display name is stored as absent, so
        // index 5 loads as null rather than as "Name" or "".
        storage.save("t2", "e2", false, null, "p1", "", null, null, null);
        String[] loaded = storage.load();
        assertEquals("t2", loaded[0]);
        assertNull(loaded[5]);
    }
}
