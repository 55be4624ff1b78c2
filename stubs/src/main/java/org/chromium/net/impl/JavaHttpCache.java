// Stand-in for Cronet's HTTP disk cache (enableHttpCache(HTTP_CACHE_DISK, size)): keeps GET
// responses with status 200 in a folder under the engine's storage path, answers fresh ones
// without the network (Cache-Control max-age / Expires), revalidates stale ones with their ETag or
// Last-Modified, and removes the oldest entries beyond the size limit.
package org.chromium.net.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

final class JavaHttpCache {
    private static final Logger LOG = Logger.getLogger("JavaHttpCache");

    private final File mDirectory;
    private final long mMaxSize;

    JavaHttpCache(File directory, long maxSize) {
        mDirectory = directory;
        mMaxSize = maxSize;
        mDirectory.mkdirs();
    }

    /** A stored response. */
    final class Entry {
        final int statusCode;
        final String statusText;
        final List<Map.Entry<String, String>> headers;
        final long storedAtMillis;
        final File body;
        private final File mMeta;

        Entry(int statusCode, String statusText, List<Map.Entry<String, String>> headers, long storedAtMillis, File body, File meta) {
            this.statusCode = statusCode;
            this.statusText = statusText;
            this.headers = headers;
            this.storedAtMillis = storedAtMillis;
            this.body = body;
            mMeta = meta;
        }

        /** Whether the response may still be used without asking the server. */
        boolean isFresh() {
            String cacheControl = header(headers, "Cache-Control");
            if (cacheControl != null) {
                String lower = cacheControl.toLowerCase(Locale.US);
                if (lower.contains("no-cache")) {
                    return false;
                }
                for (String directive : lower.split(",")) {
                    String trimmed = directive.trim();
                    if (trimmed.startsWith("max-age=")) {
                        try {
                            long maxAgeMillis = Long.parseLong(trimmed.substring("max-age=".length()).trim()) * 1000;
                            return System.currentTimeMillis() - storedAtMillis < maxAgeMillis;
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    }
                }
            }
            Date expires = parseDate(header(headers, "Expires"));
            Date date = parseDate(header(headers, "Date"));
            if (expires != null) {
                long lifetime = expires.getTime() - (date != null ? date.getTime() : storedAtMillis);
                return System.currentTimeMillis() - storedAtMillis < lifetime;
            }
            // An entry with neither max-age nor Expires counts as stale here and is always
            // revalidated or refetched, unlike Chromium's HTTP cache behind Cronet, which can give
            // such a response a heuristic lifetime from its Last-Modified header.
            return false;
        }

        /** Makes the request conditional on this response; false when it has no validator. */
        boolean addValidators(HttpURLConnection connection) {
            String etag = header(headers, "ETag");
            String lastModified = header(headers, "Last-Modified");
            if (etag != null) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            if (lastModified != null) {
                connection.setRequestProperty("If-Modified-Since", lastModified);
            }
            return etag != null || lastModified != null;
        }

        /** After a 304: the stored response is current again, with the server's new freshness headers. */
        Entry refreshed(List<Map.Entry<String, String>> notModifiedHeaders) {
            List<Map.Entry<String, String>> merged = new ArrayList<>();
            for (Map.Entry<String, String> header : headers) {
                if (header(notModifiedHeaders, header.getKey()) == null) {
                    merged.add(header);
                }
            }
            for (Map.Entry<String, String> header : notModifiedHeaders) {
                if (!header.getKey().equalsIgnoreCase("Content-Length")) {
                    merged.add(header);
                }
            }
            Entry entry = new Entry(statusCode, statusText, merged, System.currentTimeMillis(), body, mMeta);
            try {
                writeMeta(entry);
            } catch (IOException e) {
                LOG.log(Level.WARNING, "Couldn't update cache entry " + mMeta, e);
            }
            return entry;
        }
    }

    /** Whether a response with these headers may be stored. */
    static boolean isStorable(int statusCode, List<Map.Entry<String, String>> headers) {
        // Only status 200 is stored in this stub, while Chromium's cache behind Cronet also keeps
        // some other cacheable statuses, such as 301 redirects.
        if (statusCode != 200) {
            return false;
        }
        String cacheControl = header(headers, "Cache-Control");
        return cacheControl == null || !cacheControl.toLowerCase(Locale.US).contains("no-store");
    }

    synchronized Entry get(String url) {
        String key = key(url);
        File meta = new File(mDirectory, key + ".meta");
        File body = new File(mDirectory, key + ".body");
        if (!meta.isFile() || !body.isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(meta), StandardCharsets.UTF_8))) {
            String storedUrl = reader.readLine();
            if (!url.equals(storedUrl)) {
                return null;
            }
            long storedAt = Long.parseLong(reader.readLine());
            int status = Integer.parseInt(reader.readLine());
            String statusText = reader.readLine();
            List<Map.Entry<String, String>> headers = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.add(new AbstractMap.SimpleImmutableEntry<>(line.substring(0, colon), line.substring(colon + 1).trim()));
                }
            }
            body.setLastModified(System.currentTimeMillis());
            return new Entry(status, statusText, headers, storedAt, body, meta);
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Dropping unreadable cache entry for " + url, e);
            meta.delete();
            body.delete();
            return null;
        }
    }

    /**
     * Passes the body through while copying it; the copy is stored once the body has been read to
     * its end, and dropped when the stream is closed before that.
     */
    InputStream store(String url, int statusCode, String statusText, List<Map.Entry<String, String>> headers, InputStream body) {
        String key = key(url);
        File temp = new File(mDirectory, key + ".body.tmp-" + Thread.currentThread().getId());
        OutputStream copy;
        try {
            copy = new FileOutputStream(temp);
        } catch (IOException e) {
            return body;
        }
        return new FilterInputStream(body) {
            private boolean mFinished;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int count = read(one, 0, 1);
                return count == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = super.read(buffer, offset, length);
                if (mFinished) {
                    return count;
                }
                try {
                    if (count == -1) {
                        mFinished = true;
                        copy.close();
                        commit(url, key, temp, statusCode, statusText, headers);
                    } else {
                        copy.write(buffer, offset, count);
                    }
                } catch (IOException e) {
                    mFinished = true;
                    closeQuietly(copy);
                    temp.delete();
                }
                return count;
            }

            @Override
            public void close() throws IOException {
                if (!mFinished) {
                    mFinished = true;
                    closeQuietly(copy);
                    temp.delete();
                }
                super.close();
            }
        };
    }

    private synchronized void commit(String url, String key, File temp, int statusCode, String statusText, List<Map.Entry<String, String>> headers) throws IOException {
        File body = new File(mDirectory, key + ".body");
        File meta = new File(mDirectory, key + ".meta");
        if (!temp.renameTo(body)) {
            temp.delete();
            throw new IOException("Couldn't store cache entry for " + url);
        }
        writeMeta(url, meta, new Entry(statusCode, statusText, headers, System.currentTimeMillis(), body, meta));
        trim();
    }

    private void writeMeta(Entry entry) throws IOException {
        String url;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(entry.mMeta), StandardCharsets.UTF_8))) {
            url = reader.readLine();
        }
        synchronized (this) {
            writeMeta(url, entry.mMeta, entry);
        }
    }

    private static void writeMeta(String url, File meta, Entry entry) throws IOException {
        File temp = new File(meta.getPath() + ".tmp");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temp), StandardCharsets.UTF_8)) {
            writer.write(url + "\n" + entry.storedAtMillis + "\n" + entry.statusCode + "\n" + entry.statusText.replace('\n', ' ') + "\n");
            for (Map.Entry<String, String> header : entry.headers) {
                writer.write(header.getKey() + ": " + header.getValue().replace('\n', ' ') + "\n");
            }
        }
        if (!temp.renameTo(meta)) {
            temp.delete();
            throw new IOException("Couldn't write cache entry " + meta);
        }
    }

    /** Removes the least recently used entries until the bodies fit in the size limit. */
    private void trim() {
        File[] bodies = mDirectory.listFiles((dir, name) -> name.endsWith(".body"));
        if (bodies == null) {
            return;
        }
        long total = 0;
        for (File body : bodies) {
            total += body.length();
        }
        Arrays.sort(bodies, Comparator.comparingLong(File::lastModified));
        for (File body : bodies) {
            if (total <= mMaxSize) {
                break;
            }
            total -= body.length();
            String name = body.getName();
            new File(mDirectory, name.substring(0, name.length() - ".body".length()) + ".meta").delete();
            body.delete();
        }
    }

    static String header(List<Map.Entry<String, String>> headers, String name) {
        for (Map.Entry<String, String> header : headers) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    private static Date parseDate(String value) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value);
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    /**
     * Entries are keyed by the URL alone, so a response whose Vary header names request headers is
     * reused for any request to that URL, unlike Chromium's cache, which matches Vary before
     * reusing an entry.
     */
    private static String key(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void closeQuietly(OutputStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
            // The copy is dropped anyway.
        }
    }
}
