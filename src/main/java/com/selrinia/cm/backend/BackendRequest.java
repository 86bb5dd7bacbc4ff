/*
 * Backend call packaged as a SerializableTask. It keeps the method, host, relative uri, an
 * optional body and the expected result type. Running it through call builds an OkHttp request via
 * BackendHelper.prepareApi and sends it through the typed BackendHelper.send. Failures pass
 * through AuthUtils.handleInvalidToken before they are rethrown.
 */
package com.selrinia.cm.backend;

import android.content.Context;

import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.task.SerializableTask;
import com.selrinia.cm.utils.AuthUtils;
import com.selrinia.cm.utils.Typable;
import com.selrinia.cm.utils.TypedType;

import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import se.code77.jq.Promise;
import se.code77.jq.Value;

public class BackendRequest<IT, OT> extends SerializableTask<OT> {

    public static final MediaType JSON = MediaType.parse("application/json");

    private static final String LOG_TAG = "BackendRequest";

    public enum Method {
        GET, POST, PUT, DELETE
    }

    public final BackendRequest.Method method;

    protected final String host;
    protected final IT body;
    protected final TypedType<? extends OT> responseType;

    protected BackendRequest(Type type, String action, Method method, String host, String uri, IT body, TypedType<? extends OT> responseType) {
        super(type, action, uri);
        this.method = method;
        this.host = host;
        this.body = body;
        this.responseType = responseType;
    }

    @Internal
    public static <OT, IT> BackendRequest<IT, OT> create(String action, BackendRequest.Method method, String host, String uri, IT body, TypedType<? extends IT> inputType, TypedType<? extends OT> outputType) {
        // Records both generic types in a parameterized BackendRequest<IT, OT> type handed to the
        // superclass, since erasure leaves them no trace at run time.
        return new BackendRequest<>(Typable.createParameterizedType(BackendRequest.class, inputType.getType(),
                outputType.getType()), action, method, host, uri, body, outputType);
    }

    @Internal
    public static <OT> BackendRequest<Void, OT> create(String action, BackendRequest.Method method, String host, String uri, TypedType<? extends OT> outputType) {
        return create(action, method, host, uri, null, TypedType.fromClass(Void.class), outputType);
    }

    /**
     * Void in and Void out: no body is sent and the task resolves with null.
     */
    @Internal
    public static BackendRequest<Void, Void> create(String action, BackendRequest.Method method, String host, String uri) {
        return create(action, method, host, uri, TypedType.fromClass(Void.class));
    }

    /**
     * The body is serialized with BackendHelper's Gson and its ReadOnly strategy. OkHttp rejects a
     * body on GET and requires one for POST and PUT, so the body must match the method.
     */
    private Request createOkHttpRequest(Context context) {
        // Serialization with Gson
        RequestBody requestBody = body != null ? RequestBody.create(JSON, BackendHelper.getGson().toJson(body)) : null;

        Request.Builder builder = BackendHelper.prepareApi(context.getApplicationContext(), host, uri);
        builder.method(method.name(), requestBody);

        return builder.build();
    }

    @Internal
    protected Promise<OT> send(Context context) {
        // The success branch only rewraps the value; the error branch lets the token handler see
        // every failure, IOExceptions included.
        return BackendHelper.send(createOkHttpRequest(context), responseType)
                .then(o -> Value.wrap(o), e -> {
                    AuthUtils.handleInvalidToken(context, e);
                    throw e; // if we don't rethrow, it will be swallowed
                });
    }

    /**
     * Final, so subclasses change behaviour by overriding send instead.
     */
    @Override
    public final Promise<OT> call(Context context) {
        return send(context);
    }

    @Override
    public boolean isTransientError(Exception ex) {
        return BackendHelper.isTransientError(ex);
    }

    @Override
    public String toString() {
        return "Request " + method + " " + uri;
    }
}
