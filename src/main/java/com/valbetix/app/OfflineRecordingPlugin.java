/*
 * Keeps a small on-device queue of audio recordings that the web layer can save, list, read back
 * and delete, and reports whether the network is usable. Each record is JSON encrypted with an
 * AES-GCM key held in the Android keystore and stored as the IV followed by the ciphertext. All
 * file work runs on one background thread, so save, list, read and remove never overlap.
 * getNetworkStatus runs on the calling thread and touches no files.
 */
package com.valbetix.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

@CapacitorPlugin(name = "OfflineRecording")
public class OfflineRecordingPlugin extends Plugin {
    /**
     * Changing the alias makes every stored record unreadable, because a new key would then be
     * generated.
     */
    private static final String KEY_ALIAS = "dziennik_nastroju_offline_audio_v1";
    private static final String DIRECTORY = "offline_recordings";
    /**
     * Only names ending in this suffix count as records, so the ".dnq.tmp" files from
     * writeEncrypted are ignored by list and by the queue limit.
     */
    private static final String SUFFIX = ".dnq";
    /**
     * The limit counts files, so once 10 records exist, even a save that would overwrite an
     * existing id is refused.
     */
    private static final int MAX_RECORDS = 10;
    private static final int IV_LENGTH = 12;
    /**
     * Counted in base64 characters: 25,000,000 characters decode to at most 18,750,000 bytes
     * (25,000,000 × 3 / 4).
     */
    private static final int MAX_BASE64_LENGTH = 25_000_000;
    /**
     * A single thread runs queue tasks one at a time, so the count check in save cannot race
     * another save.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void save(PluginCall call) {
        executor.execute(() -> {
            try {
                String id = safeId(call.getString("id"));
                String data = call.getString("data", "");
                if (data.isEmpty() || data.length() > MAX_BASE64_LENGTH) {
                    throw new IllegalArgumentException("Nieprawidłowy rozmiar nagrania.");
                }
                File directory = queueDirectory();
                File[] existing = directory.listFiles((dir, name) -> name.endsWith(SUFFIX));
                if ((existing == null ? 0 : existing.length) >= MAX_RECORDS) {
                    throw new IllegalStateException("Kolejka nagrań jest pełna.");
                }

                JSONObject record = new JSONObject();
                record.put("id", id);
                // Missing optional fields get defaults: clientRequestId falls back to the id,
                // mimeType to audio/webm, durationSeconds to 0 and the rest to empty strings.
                record.put("clientRequestId", call.getString("clientRequestId", id));
                record.put("ownerUserId", call.getString("ownerUserId", ""));
                record.put("entryDate", call.getString("entryDate", ""));
                record.put("createdAt", call.getString("createdAt", ""));
                record.put("durationSeconds", call.getInt("durationSeconds", 0));
                record.put("mimeType", call.getString("mimeType", "audio/webm"));
                record.put("data", data);
                // The id becomes the file name, so saving the same id again replaces the earlier
                // record.
                writeEncrypted(new File(directory, id + SUFFIX), record.toString().getBytes(StandardCharsets.UTF_8));
                call.resolve();
            } catch (Exception error) {
                call.reject("Nie udało się bezpiecznie zapisać nagrania.", error);
            }
        });
    }

    @PluginMethod
    public void list(PluginCall call) {
        executor.execute(() -> {
            try {
                File[] files = queueDirectory().listFiles((dir, name) -> name.endsWith(SUFFIX));
                List<File> sorted = new ArrayList<>(files == null ? Collections.emptyList() : Arrays.asList(files));
                // Sorted by oldest modification time first, so records come back in write order; a
                // rewritten record moves to the end.
                sorted.sort(Comparator.comparingLong(File::lastModified));
                JSArray records = new JSArray();
                for (File file : sorted) {
                    try {
                        JSONObject full = readRecord(file);
                        // Drops the audio payload to keep the list small; read returns the full
                        // record.
                        full.remove("data");
                        records.put(full);
                    } catch (Exception ignored) {
                        // Unreadable records are left out of the list.
                    }
                }
                JSObject result = new JSObject();
                result.put("records", records);
                call.resolve(result);
            } catch (Exception error) {
                call.reject("Nie udało się odczytać kolejki nagrań.", error);
            }
        });
    }

    @PluginMethod
    public void read(PluginCall call) {
        executor.execute(() -> {
            try {
                // A bad id, a missing file or a failed decryption all end in a rejection.
                JSONObject record = readRecord(new File(queueDirectory(), safeId(call.getString("id")) + SUFFIX));
                call.resolve(JSObject.fromJSONObject(record));
            } catch (Exception error) {
                call.reject("Nie udało się odczytać nagrania.", error);
            }
        });
    }

    @PluginMethod
    public void remove(PluginCall call) {
        executor.execute(() -> {
            try {
                File file = new File(queueDirectory(), safeId(call.getString("id")) + SUFFIX);
                // An id with no file still resolves, so repeating a remove succeeds.
                if (file.exists() && !file.delete()) {
                    throw new IllegalStateException("Nie udało się usunąć wysłanego nagrania.");
                }
                call.resolve();
            } catch (Exception error) {
                call.reject("Nie udało się usunąć wysłanego nagrania.", error);
            }
        });
    }

    @PluginMethod
    public void getNetworkStatus(PluginCall call) {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean connected = false;
        if (manager != null) {
            Network network = manager.getActiveNetwork();
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // Both flags are required: INTERNET only says the network is meant to reach the
            // internet, and VALIDATED says the system confirmed that it does.
            connected = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        JSObject result = new JSObject();
        result.put("connected", connected);
        call.resolve(result);
    }

    @Override
    protected void handleOnDestroy() {
        // Stops new tasks from being accepted; tasks already queued still run.
        executor.shutdown();
        super.handleOnDestroy();
    }

    private File queueDirectory() {
        File directory = new File(getContext().getFilesDir(), DIRECTORY);
        // Called inside each executor task, so a failed mkdirs becomes that call's rejection.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Nie udało się utworzyć magazynu nagrań.");
        }
        return directory;
    }

    private String safeId(String id) {
        // Accepts 8 to 100 letters, digits, '_' or '-', so "rec_0001" passes while "abc" and
        // "../x" fail, and a file name built from the id cannot leave the queue directory.
        if (id == null || id.isBlank() || !id.matches("[A-Za-z0-9_-]{8,100}")) {
            throw new IllegalArgumentException("Nieprawidłowy identyfikator nagrania.");
        }
        return id;
    }

    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    private void writeEncrypted(File target, byte[] plain) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(plain);
        byte[] iv = cipher.getIV();
        // Writing to a side file and syncing it first means an interrupted write never leaves a
        // half-written .dnq file.
        File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(iv);
            output.write(encrypted);
            output.getFD().sync();
        }
        // If the delete or the rename fails, the call rejects and the .tmp file stays behind,
        // outside the suffix filter.
        if (target.exists() && !target.delete()) {
            throw new IllegalStateException("Nie udało się zastąpić nagrania.");
        }
        if (!temporary.renameTo(target)) {
            throw new IllegalStateException("Nie udało się utrwalić nagrania.");
        }
    }

    private JSONObject readRecord(File file) throws Exception {
        if (!file.exists()) {
            throw new IllegalArgumentException("Nagranie nie istnieje.");
        }
        byte[] bytes;
        try (
            FileInputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            bytes = output.toByteArray();
        }
        // A file of IV_LENGTH bytes or fewer holds no ciphertext after the 12-byte IV, so it is
        // refused before decryption.
        if (bytes.length <= IV_LENGTH) {
            throw new IllegalStateException("Uszkodzony zapis nagrania.");
        }
        byte[] iv = Arrays.copyOfRange(bytes, 0, IV_LENGTH);
        byte[] encrypted = Arrays.copyOfRange(bytes, IV_LENGTH, bytes.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag; if the file was altered or the key replaced, doFinal throws and the
        // record counts as unreadable.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        return new JSONObject(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
    }
}
