/*
 * Checks the OfflineRecording plugin. Records are saved as files named after their ids under
 * offline_recordings in the app's files folder, without the id, data or owner in plain text. They
 * are then listed without their data, read back, replaced or removed. Each test launches a fresh
 * app and keeps its controller so the teardown test can destroy it; the helpers prefix calls with
 * the plugin name.
 */
package com.valbetix.app;

import static com.valbetix.app.Calls.rejected;
import static com.valbetix.app.Calls.resolved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OfflineRecordingPluginTest {
    private ActivityController<MainActivity> app;

    @Before
    public void start() {
        app = Start.launch();
    }

    private CompletableFuture<JSObject> send(String line) throws Exception {
        return Start.send(app.get().getBridge(), "OfflineRecording." + line);
    }

    /** Saves a record; the pause keeps each file's modification time apart. */
    private void save(String id, String data) throws Exception {
        resolved(send("save {\"id\":\"" + id + "\",\"data\":\"" + data + "\"}"));
        Thread.sleep(20);
    }

    private File file(String id) {
        return new File(app.get().getFilesDir(), "offline_recordings/" + id + ".dnq");
    }

    private String listedIds() throws Exception {
        JSONArray records = resolved(send("list")).getJSONArray("records");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < records.length(); i++) {
            assertFalse(records.getJSONObject(i).has("data"));
            ids.append(records.getJSONObject(i).getString("id")).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void savedRecordsAreEncryptedListedOldestFirstAndReadWhole() throws Exception {
        // Written out by hand instead of through save so that it can add ownerUserId and
        // durationSeconds; the pause after it does the same job as in save.
        resolved(send("save {\"id\":\"rec-0001aaaa\",\"data\":\"QUJD\",\"ownerUserId\":\"user-7\",\"durationSeconds\":12}"));
        Thread.sleep(20);
        save("rec-0002bbbb", "REVG");
        JSONObject first = resolved(send("list")).getJSONArray("records").getJSONObject(0);
        // Compared as text, so key order matters too. clientRequestId repeats the id, the unset
        // entryDate and createdAt come back as empty strings, and mimeType defaults to audio/webm,
        // with its slash escaped by JSONObject.
        assertEquals("{\"id\":\"rec-0001aaaa\",\"clientRequestId\":\"rec-0001aaaa\",\"ownerUserId\":\"user-7\",\"entryDate\":\"\","
            + "\"createdAt\":\"\",\"durationSeconds\":12,\"mimeType\":\"audio\\/webm\"}", first.toString());
        assertEquals("QUJD", resolved(send("read {\"id\":\"rec-0001aaaa\"}")).getString("data"));
        // ISO-8859-1 turns every byte into one character, so the contains checks below see the raw
        // file bytes without decoding errors.
        String stored = new String(Files.readAllBytes(file("rec-0001aaaa").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("rec-0001aaaa") || stored.contains("QUJD") || stored.contains("user-7"));
        // Saving an existing id replaces it and moves it to the end.
        save("rec-0001aaaa", "R0hJ");
        assertEquals("rec-0002bbbb rec-0001aaaa", listedIds());
        assertEquals("R0hJ", resolved(send("read {\"id\":\"rec-0001aaaa\"}")).getString("data"));
    }

    @Test
    public void removeDeletesTheFileAndRepeatsHarmlessly() throws Exception {
        save("rec-0001aaaa", "QUJD");
        resolved(send("remove {\"id\":\"rec-0001aaaa\"}"));
        assertFalse(file("rec-0001aaaa").exists());
        resolved(send("remove {\"id\":\"rec-0001aaaa\"}"));
        rejected(send("read {\"id\":\"rec-0001aaaa\"}"));
    }

    @Test
    public void saveRejectsBadIdsBadSizesAndAFullQueue() throws Exception {
        // 25,000,001 characters of data, meant to be over the plugin's size limit.
        String oversize = "A".repeat(25_000_001);
        // Each of these is rejected: an id that is too short, ids with a slash or a dot, no id,
        // empty data and the oversized data. Only the rejection is checked, not its code.
        for (String options : new String[] {
            "{\"id\":\"rec-001\",\"data\":\"QUJD\"}", "{\"id\":\"rec/0001aaaa\",\"data\":\"QUJD\"}",
            "{\"id\":\"rec.0001aaaa\",\"data\":\"QUJD\"}", "{\"data\":\"QUJD\"}", "{\"id\":\"rec-0001aaaa\",\"data\":\"\"}",
            "{\"id\":\"rec-0001aaaa\",\"data\":\"" + oversize + "\"}",
        }) {
            rejected(send("save " + options));
        }
        // Stores ten records, rec-0000aaaa through rec-0009aaaa, so the eleventh id below is
        // refused.
        for (int i = 0; i < 10; i++) {
            save("rec-000" + i + "aaaa", "QUJD");
        }
        rejected(send("save {\"id\":\"rec-0010aaaa\",\"data\":\"QUJD\"}"));
        // The limit holds even for an id that would replace a record.
        rejected(send("save {\"id\":\"rec-0000aaaa\",\"data\":\"QUJD\"}"));
        assertEquals(10, resolved(send("list")).getJSONArray("records").length());
    }

    @Test
    public void damagedRecordsAreLeftOutOfTheListAndRejectedByRead() throws Exception {
        save("rec-0001aaaa", "QUJD");
        save("rec-0002bbbb", "REVG");
        save("rec-0003cccc", "R0hJ");
        byte[] bytes = Files.readAllBytes(file("rec-0002bbbb").toPath());
        // Flipping the lowest bit of the last byte leaves rec-0002bbbb the same length but
        // altered, while rec-0003cccc is replaced by twelve zero bytes.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file("rec-0002bbbb").toPath(), bytes);
        Files.write(file("rec-0003cccc").toPath(), new byte[12]);
        assertEquals("rec-0001aaaa", listedIds());
        rejected(send("read {\"id\":\"rec-0002bbbb\"}"));
        rejected(send("read {\"id\":\"rec-0003cccc\"}"));
    }

    @Test
    public void networkIsConnectedOnlyWithInternetAndValidated() throws Exception {
        // Each network line replaces the capabilities set before it, so the four cases are
        // independent; only internet together with validated counts as connected.
        for (String[] state : new String[][] {{"network", "false"}, {"network internet", "false"},
                {"network validated", "false"}, {"network internet validated", "true"}}) {
            Start.device(app.get(), state[0]);
            assertEquals(state[0], Boolean.parseBoolean(state[1]), resolved(send("getNetworkStatus")).getBoolean("connected"));
        }
    }

    @Test
    public void destroyFinishesQueuedSavesAndTakesNoMore() throws Exception {
        // The answer is not awaited before destroy, so the save may still be pending then. Destroy
        // has to let it finish and write its file, and then refuse later saves.
        CompletableFuture<JSObject> queued = send("save {\"id\":\"rec-0001aaaa\",\"data\":\"QUJD\"}");
        app.pause().stop().destroy();
        resolved(queued);
        assertTrue(file("rec-0001aaaa").exists());
        rejected(send("save {\"id\":\"rec-0002bbbb\",\"data\":\"QUJD\"}"));
    }
}
