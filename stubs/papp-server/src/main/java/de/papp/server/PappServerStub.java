/*
 * Stand-in for the papp messaging server, which cannot be had: a small in-memory HTTP server that
 * answers the paths the client's PappServer*Adapter classes call (see README). Everything is lost
 * when it stops.
 */
package de.papp.server;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.papp.model.common.MessageDTO;
import de.papp.model.content.ServerError;
import de.papp.model.content.ServerErrorType;
import de.papp.model.messages.PappLabelDTO;
import de.papp.model.messages.PappMessageDTO;
import de.papp.model.messages.attachment.AttachmentDTO;
import de.papp.model.user.PappUserDTO;
import de.papp.model.user.Role;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PappServerStub {
    /**
     * How long a wait for incoming messages lasts when none arrives.
     */
    private static final long WAIT_MILLIS = 3000;

    @NotNull
    private final ObjectMapper mapper = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .registerModule(new JodaModule());
    @NotNull
    private final String apiKey;
    @NotNull
    private final HttpServer server;
    @NotNull
    private final ExecutorService executor = Executors.newCachedThreadPool();

    // All state below is guarded by this.
    private final Map<UUID, PappUserDTO> users = new LinkedHashMap<>();
    private final Map<UUID, String> certificates = new HashMap<>();
    private final Map<UUID, PappMessageDTO> messages = new LinkedHashMap<>();
    private final Map<UUID, Set<String>> labels = new HashMap<>();
    private final Map<UUID, AttachmentDTO> attachments = new HashMap<>();
    private final Map<UUID, byte[]> attachmentContents = new HashMap<>();

    /**
     * Starts the server on the loopback address; port 0 takes a free one.
     */
    public PappServerStub(int port, @NotNull String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Arguments: port and the API key the server accepts.
     */
    public static void main(String[] args) throws IOException {
        PappServerStub stub = new PappServerStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("Papp-Server-Stub lauscht auf " + stub.getUrl());
    }

    @NotNull
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static class Status extends Exception {
        private final int code;
        @Nullable
        private final Object body;

        Status(int code, @Nullable Object body) {
            super(String.valueOf(body), null, false, false);
            this.code = code;
            this.body = body;
        }
    }

    private void handle(@NotNull HttpExchange exchange) throws IOException {
        int code = 200;
        Object result;
        try {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-api-key"))) {
                throw new Status(403, "Falscher API-Key");
            }
            URI uri = exchange.getRequestURI();
            result = answer(exchange.getRequestMethod() + " " + uri.getPath(), query(uri.getRawQuery()),
                    exchange.getRequestHeaders().getFirst("Authorization"), exchange.getRequestBody().readAllBytes());
        } catch (Status s) {
            code = s.code;
            result = s.body;
        } catch (Exception e) {
            code = 400;
            result = new ServerError(ServerErrorType.General, e.toString());
        }
        byte[] out = result == null ? new byte[0] : result instanceof byte[] ? (byte[]) result
                : result instanceof String ? ((String) result).getBytes(StandardCharsets.UTF_8) : mapper.writeValueAsBytes(result);
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    @NotNull
    private static Map<String, String> query(@Nullable String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    @Nullable
    private synchronized Object answer(@NotNull String request, @NotNull Map<String, String> query,
                                       @Nullable String authorization, @NotNull byte[] body) throws Exception {
        switch (request) {
            case "POST /users/createUser":
                return createUser(mapper.readValue(body, PappUserDTO.class));
            case "POST /security/login": {
                JsonNode credentials = mapper.readTree(body);
                return withoutPassword(login(credentials.path("login").asText(), credentials.path("password").asText()));
            }
            default:
                break;
        }
        PappUserDTO caller = authenticate(authorization);
        UUID me = caller.getIdentifier();
        switch (request) {
            case "GET /security/checklogin":
                return withoutPassword(caller);
            case "POST /users/setUserPublicCert":
                certificates.put(me, mapper.readValue(body, String.class));
                return null;
            case "GET /users/getPublicCert":
                return new MessageDTO(found(certificates.get(UUID.fromString(query.get("userIdentifier")))));
            case "GET /users/search/findByLogin":
                return withoutPassword(found(byLogin(query.get("login"))));
            case "GET /users": {
                int page = Integer.parseInt(query.get("page"));
                int size = Integer.parseInt(query.get("size"));
                List<PappUserDTO> all = new ArrayList<>(users.values());
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("content", all.stream().skip((long) page * size).limit(size).map(this::withoutPassword).collect(Collectors.toList()));
                result.put("totalPages", (all.size() + size - 1) / size);
                result.put("totalElements", all.size());
                result.put("size", size);
                result.put("number", page);
                return result;
            }
            case "GET /users/search/findByRoleAndTextFragment": {
                Role role = Role.valueOf(query.get("role"));
                String fragment = query.get("textFragment");
                return embedded(users.values().stream()
                        .filter(u -> u.getRoles().contains(role))
                        .filter(u -> u.getLogin().contains(fragment) || u.getFirstName().orElse("").contains(fragment)
                                || u.getLastName().orElse("").contains(fragment))
                        .map(this::withoutPassword).collect(Collectors.toList()));
            }
            case "PUT /users/updateUser": {
                ObjectNode profile = (ObjectNode) mapper.readTree(body);
                profile.put("identifier", me.toString());
                profile.put("login", caller.getLogin());
                profile.put("password", caller.getPassword());
                profile.set("roles", mapper.valueToTree(caller.getRoles()));
                PappUserDTO updated = mapper.treeToValue(profile, PappUserDTO.class);
                users.put(me, updated);
                return withoutPassword(updated);
            }
            case "POST /users/setUserPassword": {
                ObjectNode user = mapper.valueToTree(caller);
                user.put("password", mapper.readValue(body, String.class));
                users.put(me, mapper.treeToValue(user, PappUserDTO.class));
                return null;
            }
            case "DELETE /users/deleteUser":
                users.remove(me);
                certificates.remove(me);
                inbox(me, null).forEach(m -> messages.remove(m.getIdentifier()));
                return null;
            case "POST /messages/createMessage": {
                PappMessageDTO message = mapper.readValue(body, PappMessageDTO.class);
                message.setIdentifier(UUID.randomUUID());
                messages.put(message.getIdentifier(), message);
                notifyAll();
                return null;
            }
            case "GET /messages/findIncomingMessages":
                return embedded(inbox(me, null));
            case "GET /messages/waitIncomingMessages":
                return embedded(waitForInbox(me, null));
            case "GET /messages/findIncomingMessagesByLabel":
                return embedded(inbox(me, query.get("label")));
            case "GET /messages/waitIncomingMessagesByLabel":
                return embedded(waitForInbox(me, query.get("label")));
            case "POST /attachments/upload": {
                AttachmentDTO attachment = new AttachmentDTO(UUID.randomUUID(), found(query.get("header")));
                attachments.put(attachment.getIdentifier(), attachment);
                attachmentContents.put(attachment.getIdentifier(), body);
                return attachment;
            }
            case "GET /attachments/download":
                return found(attachmentContents.get(UUID.fromString(query.get("id"))));
            case "POST /labels/addLabel":
                labels.computeIfAbsent(own(me, query.get("messageId")).getIdentifier(), id -> new LinkedHashSet<>()).add(query.get("label"));
                return null;
            case "POST /labels/removeLabel":
                labels.getOrDefault(own(me, query.get("messageId")).getIdentifier(), new LinkedHashSet<>()).remove(query.get("label"));
                return null;
            case "GET /labels/search/findByMessageIdentifier": {
                UUID messageId = own(me, query.get("messageIdentifier")).getIdentifier();
                return embedded(labels.getOrDefault(messageId, Set.of()).stream()
                        .map(label -> new PappLabelDTO(messageId, label)).collect(Collectors.toList()));
            }
            default:
                break;
        }
        // The remaining paths end in an identifier: /users/{id}, /messages/{id}, /attachments/{id}.
        String[] parts = request.split("/");
        if (parts.length == 3) {
            switch (parts[0] + "/" + parts[1]) {
                case "GET /users":
                    return withoutPassword(found(users.get(UUID.fromString(parts[2]))));
                case "GET /messages":
                    return own(me, parts[2]);
                case "DELETE /messages":
                    messages.remove(own(me, parts[2]).getIdentifier());
                    labels.remove(UUID.fromString(parts[2]));
                    return null;
                case "GET /attachments":
                    return found(attachments.get(UUID.fromString(parts[2])));
                default:
                    break;
            }
        }
        throw new Status(404, "Unbekannter Pfad " + request);
    }

    @NotNull
    private PappUserDTO createUser(@NotNull PappUserDTO user) throws Status {
        if (byLogin(user.getLogin()) != null) {
            throw new Status(400, new ServerError(ServerErrorType.UserExists, "Der Login " + user.getLogin() + " ist vergeben."));
        }
        users.put(user.getIdentifier(), user);
        return withoutPassword(user);
    }

    @NotNull
    private PappUserDTO authenticate(@Nullable String authorization) throws Status {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (pair.length == 2) {
                return login(pair[0], pair[1]);
            }
        }
        throw new Status(401, "Anmeldung fehlt");
    }

    @NotNull
    private PappUserDTO login(@NotNull String login, @NotNull String password) throws Status {
        PappUserDTO user = byLogin(login);
        if (user == null || !password.equals(user.getPassword())) {
            throw new Status(401, "Login oder Passwort falsch");
        }
        return user;
    }

    @Nullable
    private PappUserDTO byLogin(@Nullable String login) {
        return users.values().stream().filter(u -> u.getLogin().equals(login)).findFirst().orElse(null);
    }

    @NotNull
    private PappUserDTO withoutPassword(@NotNull PappUserDTO user) {
        ObjectNode node = mapper.valueToTree(user);
        node.remove("password");
        return mapper.convertValue(node, PappUserDTO.class);
    }

    @NotNull
    private static <T> T found(@Nullable T value) throws Status {
        if (value == null) {
            throw new Status(404, "Nicht gefunden");
        }
        return value;
    }

    /**
     * The caller's message with that identifier; any other answers as the real server does.
     */
    @NotNull
    private PappMessageDTO own(@NotNull UUID me, @NotNull String messageId) throws Status {
        PappMessageDTO message = messages.get(UUID.fromString(messageId));
        if (message == null || !me.equals(message.getReceiverIdentifier())) {
            throw new Status(403, "Nachricht nicht vorhanden.");
        }
        return message;
    }

    @NotNull
    private List<PappMessageDTO> inbox(@NotNull UUID me, @Nullable String label) {
        return messages.values().stream()
                .filter(m -> me.equals(m.getReceiverIdentifier()))
                .filter(m -> label == null || labels.getOrDefault(m.getIdentifier(), Set.of()).contains(label))
                .collect(Collectors.toList());
    }

    /**
     * Waits, releasing the lock, until a message arrives or WAIT_MILLIS have passed.
     */
    @NotNull
    private List<PappMessageDTO> waitForInbox(@NotNull UUID me, @Nullable String label) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        List<PappMessageDTO> inbox = inbox(me, label);
        while (inbox.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            inbox = inbox(me, label);
        }
        return inbox;
    }

    @NotNull
    private static Map<String, Object> embedded(@NotNull List<?> content) {
        return Map.of("_embedded", Map.of("content", content));
    }
}
