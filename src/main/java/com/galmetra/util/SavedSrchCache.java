package com.galmetra.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The last saved-search list the server sent, kept as JSON text in a file, so that the list can
 * show at once before the server answers.
 */
public class SavedSrchCache {

    public File getCacheFile(Context context) {
        return new File(context.getCacheDir(), "savedsearch.json");
    }

    public JSONArray readCache(File file) throws IOException, JSONException {
        return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    public void writeCache(Context context, String json) throws IOException {
        Files.write(getCacheFile(context).toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
