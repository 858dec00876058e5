// Stand-in for the DroidNubeKit CloudKit web-services client and the CloudKit database behind it,
// neither of which can be had here. Records live in an in-process store keyed by recordName, and
// assets go through a small HTTP server on 127.0.0.1. Sign-in is a plain stand-in: no account, no
// password. Every answer arrives later on the main thread, as from a network client.
package net.moddity.droidnubekit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.moddity.droidnubekit.annotations.RecordType;
import net.moddity.droidnubekit.interfaces.DNKCloudKitAuth;
import net.moddity.droidnubekit.errors.DNKAuthenticationRequiredException;
import net.moddity.droidnubekit.objects.DNKObject;
import net.moddity.droidnubekit.requests.DNKCallback;
import net.moddity.droidnubekit.requests.DNKRecordQueryRequest;
import net.moddity.droidnubekit.responsemodels.DNKAssetField;
import net.moddity.droidnubekit.responsemodels.DNKUser;
import net.moddity.droidnubekit.utils.DNKOperationType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DroidNubeKit {
    /** Read by a session check: when nobody is signed in, sign in instead of failing. */
    public static boolean showLoginOnAuthRequired = false;

    private static final int AUTHENTICATION_REQUIRED = 421;
    private static DroidNubeKit instance;
    private static DNKCloudKitAuth authHandler;
    private static volatile boolean loggedIn = false;
    private static final Map<String, Class<?>> classesByType = new ConcurrentHashMap<>();
    private static final Map<String, StoredRecord> records = new ConcurrentHashMap<>();
    private static final Map<String, byte[]> assets = new ConcurrentHashMap<>();
    private static HttpServer assetServer;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static class StoredRecord {
        final String type;
        final Map<String, Object> fields;

        StoredRecord(String type, Map<String, Object> fields) {
            this.type = type;
            this.fields = fields;
        }
    }

    /**
     * The token, environment and context go unused in this stub, and the callback always succeeds.
     * The library instead uses the token and environment to reach CloudKit web services, and that
     * call can fail. Success is posted before the session check, so the app receives it first.
     */
    public static void initNube(String token, String containerId, DroidNubeKitConstants.kEnvironmentType environment,
                                Collection<Class<?>> persistableClasses, Context context, final DNKCallback<DNKUser> callback) {
        for (Class<?> cls : persistableClasses) {
            classesByType.put(recordType(cls), cls);
        }
        instance = new DroidNubeKit();
        mainHandler.post(() -> callback.success(new DNKUser(containerId)));
        instance.checkForSessionAndCallbackAuthHandler();
    }

    public static DroidNubeKit getInstance() {
        return instance;
    }

    public static void setCloudKitAuthHandler(DNKCloudKitAuth handler) {
        authHandler = handler;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void logout() {
        loggedIn = false;
    }

    public void checkForSessionAndCallbackAuthHandler() {
        mainHandler.post(() -> {
            if (authHandler == null) return;
            if (!loggedIn && showLoginOnAuthRequired) loggedIn = true;
            if (loggedIn) authHandler.onAuthSucceed();
            else authHandler.onAuthFailure(new DNKAuthenticationRequiredException(AUTHENTICATION_REQUIRED));
        });
    }

    /**
     * The database argument is ignored here and in the other record calls, so every record lands
     * in one store. The library sends each request to the CloudKit database it names.
     */
    public static <T> void fetchRecordsByQuery(DNKRecordQueryRequest query, DroidNubeKitConstants.kDatabaseType database,
                                               final DNKCallback<List<T>> callback) {
        List<T> result = new ArrayList<>();
        for (StoredRecord record : records.values()) {
            if (record.type.equals(query.recordType)) result.add((T) toObject(record));
        }
        answer(callback, result);
    }

    public static void getRecordByName(List<String> recordNames, DroidNubeKitConstants.kDatabaseType database,
                                       final DNKCallback<List<DNKObject>> callback) {
        List<DNKObject> result = new ArrayList<>();
        for (String name : recordNames) {
            StoredRecord record = records.get(name);
            result.add(record == null ? null : (DNKObject) toObject(record));
        }
        answer(callback, result);
    }

    public static <T extends DNKObject> void modifyRecord(List<T> objects, DNKOperationType operation,
                                                          DroidNubeKitConstants.kDatabaseType database, final DNKCallback<List<T>> callback) {
        for (T object : objects) {
            String name = (String) fieldsOf(object).get("recordName");
            if (operation == DNKOperationType.FORCE_DELETE) records.remove(name);
            else records.put(name, new StoredRecord(recordType(object.getClass()), fieldsOf(object)));
        }
        answer(callback, objects);
    }

    public static <T extends DNKObject> void modifyRecord(T object, DNKOperationType operation,
                                                          DroidNubeKitConstants.kDatabaseType database, final DNKCallback<List<T>> callback) {
        modifyRecord(Collections.singletonList(object), operation, database, callback);
    }

    /** Answers the URL to POST one asset's bytes to; the reply's "singleFile" names the asset. */
    public static void uploadAsset(String recordType, String fieldName, DroidNubeKitConstants.kDatabaseType database,
                                   final DNKCallback<String> callback) {
        try {
            answer(callback, assetServerUrl() + "/upload/" + UUID.randomUUID());
        } catch (UncheckedIOException e) {
            mainHandler.post(() -> callback.failure(e.getCause()));
        }
    }

    private static <T> void answer(final DNKCallback<T> callback, final T result) {
        mainHandler.post(() -> callback.success(result));
    }

    private static String recordType(Class<?> cls) {
        return cls.getAnnotation(RecordType.class).value();
    }

    private static Map<String, Object> fieldsOf(Object object) {
        Map<String, Object> fields = new HashMap<>();
        for (Field field : object.getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            try {
                fields.put(field.getName(), field.get(object));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return fields;
    }

    private static Object toObject(StoredRecord record) {
        try {
            Object object = classesByType.get(record.type).getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> entry : record.fields.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof DNKAssetField) value = downloadable((DNKAssetField) value);
                object.getClass().getField(entry.getKey()).set(object, value);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DNKAssetField downloadable(DNKAssetField asset) {
        JsonObject json = new JsonObject();
        json.addProperty("receipt", asset.receipt);
        json.addProperty("size", asset.size);
        json.addProperty("downloadURL", assetServerUrl() + "/assets/" + asset.receipt);
        return new DNKAssetField(json);
    }

    private static synchronized String assetServerUrl() {
        if (assetServer == null) {
            try {
                assetServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            assetServer.createContext("/upload/", DroidNubeKit::receiveAsset);
            assetServer.createContext("/assets/", DroidNubeKit::serveAsset);
            assetServer.start();
        }
        return "http://127.0.0.1:" + assetServer.getAddress().getPort();
    }

    private static void receiveAsset(HttpExchange exchange) throws IOException {
        String receipt = lastSegment(exchange);
        byte[] bytes = readAll(exchange.getRequestBody());
        assets.put(receipt, bytes);
        JsonObject file = new JsonObject();
        file.addProperty("receipt", receipt);
        file.addProperty("size", bytes.length);
        JsonObject reply = new JsonObject();
        reply.add("singleFile", file);
        respond(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void serveAsset(HttpExchange exchange) throws IOException {
        byte[] bytes = assets.get(lastSegment(exchange));
        if (bytes == null) respond(exchange, 404, new byte[0]);
        else respond(exchange, 200, bytes);
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
