package com.tm.netperform;

import android.content.Context;

import app.core.CoreMediator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The SDK's record files: a file is a sequence of records, each a key and a value, each written as
 * its length (4 bytes, big endian) and its bytes. Files are private files of the app.
 */
public final class PayloadEncoder {

    private PayloadEncoder() {
    }

    /** One record of the given key and value. */
    public static byte[] encode(byte[] key, byte[] value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(key.length + value.length + 8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(key.length);
            out.write(key);
            out.writeInt(value.length);
            out.write(value);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            CoreMediator.logException(e);
            return null;
        }
    }

    /**
     * The records of a file by key; the values of records with the same key are joined in their
     * order.
     */
    public static HashMap<String, ByteArrayOutputStream> decode(byte[] records) {
        HashMap<String, ByteArrayOutputStream> result = new HashMap<>();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(records));
        try {
            while (true) {
                readRecord(in, result);
            }
        } catch (EOFException end) {
            return result;
        } catch (IOException e) {
            CoreMediator.logException(e);
            return result;
        }
    }

    private static void readRecord(DataInputStream in, HashMap<String, ByteArrayOutputStream> result) throws IOException {
        int keyLength = in.readInt();
        byte[] key = new byte[keyLength];
        in.readFully(key);
        byte[] value = new byte[in.readInt()];
        in.readFully(value);
        String name = new String(key);
        ByteArrayOutputStream joined = result.get(name);
        if (joined == null) {
            joined = new ByteArrayOutputStream();
            result.put(name, joined);
            }
            joined.write(value);
    }

    public static byte[] readStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The content of the app's private file, or null if there is none or it cannot be read. */
    public static byte[] readFile(Context context, String name) {
        File file = context.getFileStreamPath(name);
        if (!file.exists()) {
            return null;
        }
        try {
            return readStream(context.openFileInput(name));
        } catch (IOException e) {
            CoreMediator.logException(e);
            return null;
        }
    }

    public static byte[] readFile(String name) {
        return readFile(CoreMediator.getContext(), name);
    }

    /** Writes the bytes to the app's private file in the given mode (Context.MODE_*). */
    public static void writeFile(Context context, byte[] bytes, String name, int mode) {
        try (FileOutputStream out = context.openFileOutput(name, mode)) {
            out.write(bytes);
        } catch (IOException e) {
            CoreMediator.logException(e);
        }
    }

    /** Appends a record to the app's private file. */
    public static void writeFile(byte[] record, String name) {
        writeFile(CoreMediator.getContext(), record, name, Context.MODE_APPEND);
    }
}
