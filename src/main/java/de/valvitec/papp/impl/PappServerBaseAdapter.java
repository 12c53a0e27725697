/*
 * Sends HTTP requests to one server base URL and turns the responses into Jackson-read objects,
 * empty Optionals or PappException. Each public request variant wraps its arguments in a Request
 * whose getResult reads the body through read. requestInternal then opens the connection, screens
 * the status code and calls getResult. Open connections are kept in a synchronized set so that
 * shutdown can disconnect them from another thread. Every Throwable raised in requestInternal or
 * getLoggedInUser goes through convertException, so callers of those methods only see
 * PappException.
 */
package de.valvitec.papp.impl;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectReader;

import de.valvitec.papp.api.exception.PappException;
import de.valvitec.papp.api.exception.PappExceptionType;
import de.valvitec.papp.api.model.Credentials;
import de.valvitec.papp.api.model.PappAccount;
import de.valvitec.papp.api.model.PappUser;
import de.valvitec.papp.server.util.DtoConverter;
import de.valvitec.papp.server.util.ObjectMapperHolder;
import de.valvitec.papp.server.util.Request;
import de.papp.model.content.ServerError;
import de.papp.model.content.ServerErrorType;
import de.papp.model.user.PappUserDTO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.channels.FileLockInterruptionException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.attribute.UserPrincipalNotFoundException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipException;

import javax.annotation.processing.FilerException;
import javax.imageio.IIOException;
import javax.management.remote.JMXProviderException;
import javax.management.remote.JMXServerErrorException;
import javax.net.ssl.SSLException;
import javax.security.sasl.SaslException;
import javax.swing.text.ChangedCharSetException;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the base URL and API key that go into every URL and header, plus per-type Jackson readers
 * that are built lazily.
 */
public class PappServerBaseAdapter {

    @NotNull
    private final Logger log = LoggerFactory.getLogger(getClass());

    @NotNull
    private final URL serverUrl;

    /**
     * Built once in the constructor and used to parse the bodies of 400 responses into
     * ServerError.
     */
    @NotNull
    private final ObjectReader serverErrorReader;

    /**
     * Cache of readers per target class, filled by read on first use of each type.
     */
    @NotNull
    private final Map<Class<?>, ObjectReader> readers = new ConcurrentHashMap<>();

    private final String apiKey;
    /**
     * Holds connections opened by requestInternal: each is added after opening and removed in its
     * finally block, and shutdown disconnects whatever is left.
     */
    private Set<HttpURLConnection> connections = Collections.synchronizedSet(new HashSet<>());

    public PappServerBaseAdapter(@NotNull URL serverUrl, @NotNull String apiKey) {
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
        this.serverErrorReader = ObjectMapperHolder.getMapper().readerFor(ServerError.class);
    }

    @NotNull
    public<T> Optional<T> getRequest(@NotNull String path, @NotNull Credentials credentials,
                                     @NotNull Class<T> responseType) {
        // A GET with no body or stream; the status-code handling of requestInternal applies.
        return request(path, "GET", credentials, null, responseType);
    }

    @NotNull
    public <T, K> Optional<T> streamingRequest(@NotNull String path, @NotNull String method,
                                               @Nullable Credentials credentials, @NotNull InputStream is,
                                               @Nullable Class<T> responseType) {
        // Data is null, so openConnectionTo copies the stream as the body and sends Content-Type
        // application/octet-stream.
        return request(new Request<K, T>(path, method, null, credentials, is) {
            @Override
            @Nullable
            public T getResult(@NotNull HttpURLConnection connection) throws IOException {
                // The body is read fully inside getResult, before the finally block of
                // requestInternal disconnects the connection.
                return PappServerBaseAdapter.this.read(responseType, connection.getInputStream()).orElse(null);
            }
        });
    }

    @NotNull
    public<T, K> Optional<T> request(@NotNull String path, @NotNull String method, @Nullable Credentials credentials,
                                 @Nullable K data, @Nullable Class<T> responseType) {
        return request(new Request<K, T>(path, method, data, credentials, null) {
            @Override
            @Nullable
            public T getResult(@NotNull HttpURLConnection connection) throws IOException {
                // A null responseType makes read return empty, so this yields null and the outer
                // Optional is empty.
                return PappServerBaseAdapter.this.read(responseType, connection.getInputStream()).orElse(null);
            }
        });
    }

    @NotNull
    public <T> Optional<T> request(@NotNull Request<?, T> request) {
        return requestInternal(request, 0);
    }

    @NotNull
    private <T> Optional<T> requestInternal(@NotNull Request<?, T> request, int retryCount) {
        // Rejects a call whose attempt counter is above 3, for example 4, with an UnknownError
        // that names the path.
        if (retryCount > 3) {
            throw new PappException(PappExceptionType.UnknownError, "Die Anfrage nach " +
                    request.getFile() + " ist mehr als dreimal fehlgeschlagen.");
        }
        HttpURLConnection connection = null;
        try {
            connection = openConnectionTo(getServerUrl(request.getFile()), request.getMethod(),
                    request.getCredentials().orElse(null), request.getData().orElse(null),
                    request.getStream().orElse(null));
            // Registered so that shutdown can disconnect it while getResponseCode or the body read
            // is blocking.
            connections.add(connection);
            // Sends the request if it has not been sent yet, and blocks until headers arrive or
            // the 60-second read timeout passes.
            int responseCode = connection.getResponseCode();
            // A 404 returns empty without reading any body.
            if (responseCode == 404) {
                return Optional.empty();
            } else if (responseCode == 403 && !request.getFile().contains("security")) {
                InputStream errorStream = connection.getErrorStream();
                String error = errorStream != null ? IOUtils.toString(errorStream, StandardCharsets.UTF_8) : "";
                log.info("Fehlernachricht ist " + error);
                if (error.contains("Nachricht nicht vorhanden.")) {
                    log.info("Regul" + (char) 0x00C3 + (char) 0x00A4 + "r, ignorieren.");
                    return Optional.empty();
                }
            }
            // handleServerError throws only for 403 and 400. Other codes of 300 or above reach
            // getResult, where HttpURLConnection refuses the input stream of an error status with
            // an IOException that convertException then maps.
            if (responseCode >= 300) {
                handleServerError(connection, responseCode);
            }
            // getResult may return null, for example when no response type was given, and that
            // becomes an empty Optional.
            return Optional.ofNullable(request.getResult(connection));
        } catch (Throwable t) {
            // A PappException from the checks above passes through unchanged; any other failure is
            // wrapped according to its type.
            throw convertException(t);
        } finally {
            if (connection != null) {
                // Runs after getResult has finished, so results must not depend on the
                // connection's stream; read buffers InputStream bodies for this reason.
                connection.disconnect();
                connections.remove(connection);
            }
            log.debug("Connection finished");
        }
    }

    @NotNull
    private HttpURLConnection openConnectionTo(@NotNull URL url, @NotNull String method,
                                               @Nullable Credentials credentials, @Nullable byte[] data,
                                               @Nullable InputStream is) throws IOException {
        log.debug("Contacting {}@{}", method, url);
        // openConnection does not contact the server yet, so the headers below can still be set.
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Attachment downloads ask for raw bytes; every other call asks for HAL JSON.
        if (url.toString().contains("attachments/download")) {
            connection.setRequestProperty("Accept", "application/octet-stream");
        } else {
            connection.setRequestProperty("Accept", "application/hal+json");
        }
        // Without a JSON body, which covers GETs and streamed uploads, the content type is
        // octet-stream.
        if (data != null) {
            connection.setRequestProperty("Content-Type", "application/hal+json; charset=UTF-8");
        } else {
            connection.setRequestProperty("Content-Type", "application/octet-stream");
        }

        if (credentials != null) {
            connection.addRequestProperty("Authorization", credentials.toBaseAuth());
        }

        connection.setRequestProperty("x-api-key", apiKey);
        // Only a read timeout is set; the connect phase uses the platform default.
        connection.setReadTimeout(60 * 1000);
        connection.setUseCaches(false);

        // Must come before getOutputStream, which connects and fixes the method.
        connection.setRequestMethod(method);
        if (data != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(data);
            // The write has already connected, and HttpURLConnection ignores connect on an open
            // connection.
            connection.connect();
        } else if (is != null) {
            connection.setDoOutput(true);
            // Copies the whole caller stream into the request body; the stream is not closed here.
            IOUtils.copy(is, connection.getOutputStream());
        }
        return connection;
    }

    @NotNull
    private RuntimeException convertException(@NotNull Throwable throwable) {
        // Checked before the IOException branch because MalformedURLException is an IOException
        // missing from the persistent list, and would otherwise be reported as NoConnection.
        if (throwable instanceof MalformedURLException) {
            return new PappException(PappExceptionType.BadConfiguration, throwable);
        }
        if (throwable instanceof IOException) {
            if (isPersistentIOException((IOException) throwable)) {
                return new PappException(PappExceptionType.BadConfiguration, throwable);
            } else {
                return new PappException(PappExceptionType.NoConnection, throwable);
            }
        }
        // Lets exceptions already built by handleServerError, getServerUrl or the attempt guard
        // keep their type.
        if (throwable instanceof PappException) {
            return (PappException) throwable;
        }
        return new PappException(PappExceptionType.UnknownError, throwable);
    }

    @NotNull
    public Optional<PappUser> getLoggedInUser(@NotNull PappAccount pappUser) {
        HttpURLConnection connection = null;
        try {
            connection = openConnectionTo(getServerUrl("/security/checklogin"), "GET", pappUser.getCredentials(), null,
                    null);
            int responseCode = connection.getResponseCode();
            if (responseCode == 401) {
                return Optional.empty();
            }

            return read(PappUserDTO.class, connection.getInputStream()).map(DtoConverter::createRemoteUserFromDTO);
        } catch (Throwable t) {
            throw convertException(t);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * IOException subtypes listed here count as configuration faults and become BadConfiguration.
     * Any other subtype, such as a refused connect or a SocketTimeoutException, becomes
     * NoConnection.
     */
    private boolean isPersistentIOException(@NotNull IOException ioe) {
        return ioe instanceof ChangedCharSetException ||
                ioe instanceof CharacterCodingException ||
                ioe instanceof FileLockInterruptionException ||
                ioe instanceof FileNotFoundException ||
                ioe instanceof FilerException ||
                ioe instanceof FileSystemException ||
                ioe instanceof IIOException ||
                ioe instanceof InvalidPropertiesFormatException ||
                ioe instanceof JMXProviderException ||
                ioe instanceof JMXServerErrorException ||
                ioe instanceof JsonMappingException ||
                ioe instanceof ObjectStreamException ||
                ioe instanceof ProtocolException ||
                ioe instanceof RemoteException ||
                ioe instanceof SaslException ||
                ioe instanceof SSLException ||
                ioe instanceof UnsupportedEncodingException ||
                ioe instanceof UserPrincipalNotFoundException ||
                ioe instanceof UTFDataFormatException ||
                ioe instanceof ZipException;
    }

    /**
     * Throws for 403 and 400 and returns normally for every other code.
     */
    private void handleServerError(@NotNull HttpURLConnection connection, int responseCode) {
        if (responseCode == 403) {
            throw new PappException(PappExceptionType.Forbidden, "Server hat Verbindung abgelehnt (403)");
        } else if (responseCode == 400) {
            try {
                InputStream errorStream = connection.getErrorStream();
                String msg = errorStream != null ? IOUtils.toString(errorStream, StandardCharsets.UTF_8) : "";
                try {
                    // Parses the raw text so that, if parsing fails, the same text can become the
                    // exception message.
                    ServerError serverError = serverErrorReader.readValue(msg);
                    if (serverError.getType() == ServerErrorType.UserExists) {
                        throw new PappException(PappExceptionType.UserExists, serverError.getMessage());
                    }
                    throw new PappException(PappExceptionType.UnknownError, serverError.getMessage());
                } catch (Exception ex) {
                    // Rethrows the two PappExceptions above so they are not replaced by the
                    // raw-body UnknownError.
                    if (ex instanceof PappException) {
                        throw ex;
                    }
                    throw new PappException(PappExceptionType.UnknownError, msg);
                }
            } catch (IOException e) {
                // Reached only when reading the error stream fails.
                throw new PappException(PappExceptionType.IO, e);
            }
        }
    }

    @NotNull
    private <T> Optional<T> read(@Nullable Class<T> type, @NotNull InputStream is) throws IOException {
        // The body is copied fully into memory because the connection is disconnected once
        // requestInternal returns; a large download takes that much heap.
        if (InputStream.class.equals(type)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            IOUtils.copy(is, baos);
            return Optional.of(type.cast(new ByteArrayInputStream(baos.toByteArray())));
        } else if (type != null) {
            // Check-then-put without a lock: two threads may each build a reader for a new type,
            // and the later put wins.
            ObjectReader reader = readers.get(type);
            //noinspection Java8MapApi
            if (reader == null) {
                reader = ObjectMapperHolder.getMapper().readerFor(type);
                readers.put(type, reader);
            }
            // Read as a UTF-8 string first so the raw content can be logged if parsing fails; the
            // error is then rethrown.
            String value = IOUtils.toString(is, StandardCharsets.UTF_8);
            try {
                return Optional.of(reader.readValue(value));
            } catch (Throwable t) {
                log.error("Content was " + value + " -> " + t, t);
                throw t;
            }
        }
        // A null type yields empty without consuming the stream.
        return Optional.empty();
    }

    @NotNull
    private URL getServerUrl(@NotNull String file) {
        try {
            // Plain string concatenation, so file must carry its own leading slash: a base path
            // /api with file /security/checklogin gives /api/security/checklogin.
            return new URL(serverUrl + file);
        } catch (MalformedURLException e) {
            throw new PappException(PappExceptionType.UNKNOWN, e);
        }
    }

    public void shutdown() {
        // The forEach of a synchronized set holds its lock while iterating. Disconnecting makes
        // requests blocked in other threads fail, and their finally blocks then remove entries
        // that clear has already dropped.
        connections.forEach(HttpURLConnection::disconnect);
        connections.clear();
    }
}
