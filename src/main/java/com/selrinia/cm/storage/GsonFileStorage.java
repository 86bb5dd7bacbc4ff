/*
 * Stores one value as JSON in a single file, encrypted through the shared CipherHandler. read,
 * write and clear each run their file work inside JQ.work and return a promise. read and write
 * stream through the handler's AES streams, so initCipher has to have run on that handler before
 * either is called.
 */
package com.selrinia.cm.storage;

import android.util.Log;

import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.utils.TypedType;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.concurrent.Callable;

import se.code77.jq.JQ;
import se.code77.jq.Promise;

@Internal
public class GsonFileStorage<T> implements FileStorage<T> {

    public static final String TAG = "GsonFileStorage";

    private Gson mGson;
    private final Type mType;
    private final File mFile;

    /**
     * The singleton handler, taken at construction; its key and IV are read each time a stream is
     * opened.
     */
    private CipherHandler mCipherHandler;

    public GsonFileStorage(Gson gson, TypedType<T> type, File file) {
        mGson = gson;
        mType = type.getType();
        mFile = file;
        mCipherHandler = CipherHandler.getCipherHandler();
    }

    @Override
    public Promise<T> read() {
        return JQ.work(new Callable<T>() {
            @Override
            public T call() throws IOException {
                // Decryption happens while Gson parses; an IOException is logged and rethrown, so
                // the returned promise rejects.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(mCipherHandler.getAESCipherInputStream(new FileInputStream(mFile))))) {
                    return mGson.fromJson(reader, mType);
                } catch (IOException e) {
                    Log.w(TAG, "Could not read file " + mFile, e);
                    throw e;
                }
            }
        });
    }

    @Override
    public Promise<Void> write(T data) {
        return JQ.work(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                // Creates the file if it is missing; the FileOutputStream below truncates any
                // existing content.
                mFile.createNewFile();

                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(mCipherHandler.getAESCipherOutputStream(new FileOutputStream(mFile))))) {
                    // Closing the writer through try-with-resources closes the CipherOutputStream,
                    // which writes the final cipher block.
                    mGson.toJson(data, mType, writer);
                    return null;
                } catch (IOException e) {
                    Log.w(TAG, "Could not write file " + mFile, e);
                    throw e;
                }
            }
        });
    }

    @Override
    public Promise<Void> clear() {
        return JQ.work(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The boolean result of delete is ignored, so clearing a missing file still
                // resolves.
                mFile.delete();
                return null;
            }
        });
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }
}
