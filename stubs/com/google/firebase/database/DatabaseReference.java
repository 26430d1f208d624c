// Stand-in for Firebase Realtime Database's reference (see FirebaseDatabase): a path in the local
// tree; setValue stores the value as JSON and reports the result through a Task.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.UUID;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String[] path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        childPath[path.length] = pathString;
        return new DatabaseReference(database, childPath);
    }

    /** A child under a new unique key, ordered by creation time. */
    public DatabaseReference push() {
        return child(String.format("%013d-%s", System.currentTimeMillis(), UUID.randomUUID()));
    }

    public Task<Void> setValue(Object value) {
        try {
            JsonElement json = new Gson().toJsonTree(value);
            synchronized (database) {
                JsonObject node = database.root;
                for (int i = 0; i < path.length - 1; i++) {
                    if (!node.has(path[i]) || !node.get(path[i]).isJsonObject()) {
                        node.add(path[i], new JsonObject());
                    }
                    node = node.getAsJsonObject(path[i]);
                }
                node.add(path[path.length - 1], json);
            }
            return Tasks.forResult(null);
        } catch (RuntimeException e) {
            return Tasks.forException(e);
        }
    }
}
