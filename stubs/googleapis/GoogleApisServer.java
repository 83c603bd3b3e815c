// Google APIs replacement (stubs/): stands in for Google's OAuth token, Drive v3 and Admin Directory servers, which
// cannot be reached here. One HTTPS server on 127.0.0.1:443 answers from a JSON data file, re-read when it changes,
// each difference recorded as a Drive change. The JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and the
// trust store it makes with keytool (stubs/jvm.options).
package googleapis;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the token, Drive and Directory endpoints from one in-memory copy of the data file. Each
 * request first calls refresh, which reloads the file only when its text changed and appends a
 * Change for each file added, altered or removed. start also runs refresh before it reads
 * serviceAccounts, so the file must exist and hold that array. The token endpoint maps each access
 * token it issues to a user. Every other handler looks that user up, answers while holding the
 * server's lock and filters files by the user's role.
 */
public class GoogleApisServer {
  private static final Path DIR = Paths.get("target/googleapis");
  private static final String SERVICE_ACCOUNT_KEY_PASSWORD = "notasecret";
  private static final String STORE_PASSWORD = "changeit";
  private static final String FOLDER = "application/vnd.google-apps.folder";
  private static final List<String> ROLES = List.of("reader", "commenter", "writer", "fileOrganizer", "organizer", "owner");
  private static final Map<String, List<String>> EXPORTS = Map.of(
      "application/vnd.google-apps.document", List.of("application/pdf", "text/plain"),
      "application/vnd.google-apps.drawing", List.of("application/pdf", "image/png"),
      "application/vnd.google-apps.presentation", List.of("application/pdf"),
      "application/vnd.google-apps.spreadsheet",
      List.of("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/csv"));
  private static final Pattern TOKEN = Pattern.compile("\\s*(\\(|\\)|!=|<=|>=|=|<|>|'(?:[^'\\\\]|\\\\.)*'|[\\w.]+)");

  private final Path dataFile;
  /**
   * Tokens stay valid for the life of the process and never expire, though the token response says
   * 3600 seconds, unlike Google, which rejects expired access tokens.
   */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final List<Change> changes = new ArrayList<>();
  private String dataText = "";
  private JsonObject data;
  private Map<String, JsonObject> files = new LinkedHashMap<>();

  private record Change(String fileId, boolean removed, JsonObject file) {
  }

  private static class ApiError extends Exception {
    final int code;
    final JsonObject body;

    ApiError(int code, String reason, String message) {
      this(code, json("{\"error\":{\"code\":" + code + ",\"message\":" + new JsonPrimitive(message)
          + ",\"errors\":[{\"reason\":\"" + reason + "\",\"message\":" + new JsonPrimitive(message) + "}]}}"));
    }

    ApiError(int code, JsonObject body) {
      super(body.toString());
      this.code = code;
      this.body = body;
    }
  }

  private static JsonObject json(String json) {
    return JsonParser.parseString(json).getAsJsonObject();
  }

  private static ApiError tokenError(int code, String error, String description) {
    JsonObject body = new JsonObject();
    body.addProperty("error", error);
    body.addProperty("error_description", description);
    return new ApiError(code, body);
  }

  public GoogleApisServer(Path dataFile) {
    this.dataFile = dataFile;
  }

  public static void main(String[] args) throws Exception {
    new GoogleApisServer(Paths.get(args[0])).start();
    System.out.println("Google APIs replacement: serving " + args[0] + " on https://127.0.0.1:443 (Ctrl-C stops it)");
  }

  public GoogleApisServer start() throws Exception {
    refresh();
    Files.createDirectories(DIR);
    Path keyStore = DIR.resolve("server.p12");
    if (!Files.exists(keyStore)) {
      keytool("-genkeypair", "-alias", "googleapis", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.googleapis.com",
          "-ext", "SAN=dns:www.googleapis.com,dns:oauth2.googleapis.com", "-keystore", keyStore.toString(),
          "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
      keytool("-exportcert", "-alias", "googleapis", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD,
          "-file", DIR.resolve("server.crt").toString());
      Files.deleteIfExists(DIR.resolve("truststore.p12"));
      keytool("-importcert", "-noprompt", "-alias", "googleapis", "-file", DIR.resolve("server.crt").toString(),
          "-keystore", DIR.resolve("truststore.p12").toString(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
    }
    for (JsonElement account : data.getAsJsonArray("serviceAccounts")) {
      Path key = serviceAccountKey(account.getAsString());
      if (!Files.exists(key)) {
        keytool("-genkeypair", "-alias", "privatekey", "-keyalg", "RSA", "-validity", "3650", "-dname",
            "CN=" + account.getAsString(), "-keystore", key.toString(), "-storetype", "PKCS12",
            "-storepass", SERVICE_ACCOUNT_KEY_PASSWORD);
      }
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(loadKeyStore(keyStore, STORE_PASSWORD), STORE_PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
    return this;
  }

  /** The PKCS12 key file of a service account, made by keytool on the first start. */
  private static Path serviceAccountKey(String serviceAccountId) {
    return DIR.resolve(serviceAccountId + ".p12");
  }

  private static void keytool(String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(List.of(args));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException("keytool failed: " + output);
    }
  }

  private static KeyStore loadKeyStore(Path file, String password) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(file.toFile())) {
      store.load(in, password.toCharArray());
    }
    return store;
  }

  /** Re-reads the data file when it changed, and records each added, modified or removed file as a change. */
  private synchronized void refresh() throws IOException {
    String text = Files.readString(dataFile);
    if (text.equals(dataText)) {
      return;
    }
    boolean first = data == null;
    data = json(text);
    Map<String, JsonObject> newFiles = new LinkedHashMap<>();
    for (JsonElement file : data.getAsJsonArray("files")) {
      newFiles.put(file.getAsJsonObject().get("id").getAsString(), file.getAsJsonObject());
    }
    if (!first) {
      files.forEach((id, old) -> {
        if (!newFiles.containsKey(id)) {
          changes.add(new Change(id, true, old));
        }
      });
      newFiles.forEach((id, file) -> {
        if (!file.equals(files.get(id))) {
          changes.add(new Change(id, false, file));
        }
      });
    }
    files = newFiles;
    dataText = text;
  }

  private void handle(HttpExchange exchange) throws IOException {
    JsonObject body;
    byte[] media = null;
    int code = 200;
    try {
      refresh();
      Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
      // The request method is ignored, so every path answers as a read whatever the verb, where
      // Drive and Directory treat POST, PATCH and DELETE as writes.
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/token")) {
        params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        body = token(params);
      } else {
        String user = actingUser(exchange);
        synchronized (this) {
          if (path.startsWith("/drive/v3/files/")) {
            String[] parts = path.substring("/drive/v3/files/".length()).split("/");
            JsonObject file = visibleFile(parts[0], user);
            if (parts.length > 1 && parts[1].equals("export")) {
              media = export(file, params.get("mimeType"));
            } else if ("media".equals(params.get("alt"))) {
              media = download(file);
            }
            body = selectFields(view(file, user), params.get("fields"));
          } else {
            body = switch (path) {
              case "/drive/v3/files" -> listFiles(user, params);
              case "/drive/v3/changes/startPageToken" -> json("{\"startPageToken\":\"" + (changes.size() + 1) + "\"}");
              case "/drive/v3/changes" -> listChanges(user, params);
              case "/admin/directory/v1/users" -> listUsers(user, params);
              case "/admin/directory/v1/groups" -> listGroups(user, params);
              default -> throw new ApiError(404, "notFound", "Not Found");
            };
          }
        }
      }
    } catch (ApiError e) {
      code = e.code;
      body = e.body;
      media = null;
    } catch (Exception e) {
      code = 500;
      body = new ApiError(500, "backendError", e.toString()).body;
      media = null;
    }
    byte[] out = media != null ? media : body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", media != null ? "application/octet-stream" : "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
    exchange.getResponseBody().write(out);
    exchange.close();
  }

  private static Map<String, String> parseForm(String form) {
    Map<String, String> params = new HashMap<>();
    if (form != null && !form.isEmpty()) {
      for (String pair : form.split("&")) {
        int eq = pair.indexOf('=');
        params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }

  private String actingUser(HttpExchange exchange) throws ApiError {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String user = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
    if (user == null) {
      throw new ApiError(401, "authError", "Invalid Credentials");
    }
    return user;
  }

  // ---- OAuth token endpoint ----

  private JsonObject token(Map<String, String> params) throws Exception {
    String user;
    if ("refresh_token".equals(params.get("grant_type"))) {
      JsonObject client = null;
      for (JsonElement c : data.getAsJsonArray("oauthClients")) {
        JsonObject candidate = c.getAsJsonObject();
        if (candidate.get("clientId").getAsString().equals(params.get("client_id"))
            && candidate.get("clientSecret").getAsString().equals(params.get("client_secret"))) {
          client = candidate;
        }
      }
      if (client == null) {
        throw tokenError(401, "invalid_client", "The OAuth client was not found.");
      }
      JsonElement owner = client.getAsJsonObject("refreshTokens").get(String.valueOf(params.get("refresh_token")));
      if (owner == null) {
        throw tokenError(400, "invalid_grant", "Bad Request");
      }
      user = owner.getAsString();
    } else if ("urn:ietf:params:oauth:grant-type:jwt-bearer".equals(params.get("grant_type"))) {
      // Only the issuer and the signature are checked here, not the exp, aud or scope claims,
      // where Google rejects an expired assertion or a wrong audience.
      String[] jws = String.valueOf(params.get("assertion")).split("\\.");
      JsonObject claims = json(new String(Base64.getUrlDecoder().decode(jws[1]), StandardCharsets.UTF_8));
      String issuer = claims.get("iss").getAsString();
      if (!data.getAsJsonArray("serviceAccounts").contains(claims.get("iss"))) {
        throw tokenError(401, "invalid_client", "The OAuth client was not found.");
      }
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initVerify(loadKeyStore(serviceAccountKey(issuer), SERVICE_ACCOUNT_KEY_PASSWORD).getCertificate("privatekey"));
      signature.update((jws[0] + "." + jws[1]).getBytes(StandardCharsets.US_ASCII));
      if (jws.length < 3 || !signature.verify(Base64.getUrlDecoder().decode(jws[2]))) {
        throw tokenError(400, "invalid_grant", "Invalid JWT Signature.");
      }
      user = claims.has("sub") ? claims.get("sub").getAsString() : issuer;
      if (claims.has("sub") && directoryUser(user) == null) {
        throw tokenError(400, "invalid_grant", "Invalid email or User ID");
      }
    } else {
      throw tokenError(400, "unsupported_grant_type", "Invalid grant_type: " + params.get("grant_type"));
    }
    String accessToken = UUID.randomUUID().toString();
    tokens.put(accessToken, user);
    // No scope is recorded, so a token opens every endpoint here to its user, unlike Google, which
    // limits a token to the scopes that were granted.
    return json("{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
  }

  // ---- Drive ----

  private JsonObject directoryUser(String email) {
    for (JsonElement user : data.getAsJsonArray("users")) {
      if (user.getAsJsonObject().get("primaryEmail").getAsString().equals(email)) {
        return user.getAsJsonObject();
      }
    }
    return null;
  }

  private List<JsonObject> groupsOf(String email) {
    List<JsonObject> groups = new ArrayList<>();
    for (JsonElement group : data.getAsJsonArray("groups")) {
      if (group.getAsJsonObject().getAsJsonArray("members").contains(new JsonPrimitive(email))) {
        groups.add(group.getAsJsonObject());
      }
    }
    return groups;
  }

  private static String string(JsonObject object, String field) {
    return object.has(field) ? object.get(field).getAsString() : null;
  }

  /** A shared drive's item has no owners. */
  private static JsonArray owners(JsonObject file) {
    return file.has("owners") ? file.getAsJsonArray("owners") : new JsonArray();
  }

  private static boolean isOwner(JsonObject file, String user) {
    for (JsonElement owner : owners(file)) {
      if (user.equals(string(owner.getAsJsonObject(), "emailAddress"))) {
        return true;
      }
    }
    return false;
  }

  /** The acting user's role on a file: owner, or the highest role that a permission gives them; null when none. */
  private String role(JsonObject file, String user) {
    if (isOwner(file, user)) {
      return "owner";
    }
    String role = null;
    List<String> groups = groupsOf(user).stream().map(g -> string(g, "email")).collect(Collectors.toList());
    for (JsonElement p : file.has("permissions") ? file.getAsJsonArray("permissions") : new JsonArray()) {
      JsonObject permission = p.getAsJsonObject();
      String type = string(permission, "type");
      boolean applies = "anyone".equals(type)
          || "user".equals(type) && user.equals(string(permission, "emailAddress"))
          || "group".equals(type) && groups.contains(string(permission, "emailAddress"))
          || "domain".equals(type) && user.endsWith("@" + string(permission, "domain"));
      if (applies && (role == null || ROLES.indexOf(string(permission, "role")) > ROLES.indexOf(role))) {
        role = string(permission, "role");
      }
    }
    return role;
  }

  private JsonObject visibleFile(String id, String user) throws ApiError {
    if (id.equals("root")) {
      return json("{\"id\":\"root\",\"name\":\"My Drive\",\"mimeType\":\"" + FOLDER + "\",\"owners\":[{\"emailAddress\":\""
          + user + "\"}],\"permissions\":[]}");
    }
    JsonObject file = files.get(id);
    if (file == null || role(file, user) == null) {
      throw new ApiError(404, "notFound", "File not found: " + id + ".");
    }
    return file;
  }

  /** The file as Drive shows it to the acting user, with the fields that Drive computes. */
  private JsonObject view(JsonObject file, String user) {
    JsonObject view = file.deepCopy();
    view.remove("content");
    view.addProperty("kind", "drive#file");
    String name = string(file, "name");
    if (!string(file, "mimeType").startsWith("application/vnd.google-apps.")) {
      view.addProperty("size", String.valueOf(content(file).length));
      if (name != null && name.lastIndexOf('.') > 0) {
        view.addProperty("fileExtension", name.substring(name.lastIndexOf('.') + 1));
      }
    }
    JsonArray owners = owners(file);
    if (!view.has("lastModifyingUser") && owners.size() > 0) {
      view.add("lastModifyingUser", owners.get(0));
    }
    JsonArray permissions = view.has("permissions") ? view.getAsJsonArray("permissions") : new JsonArray();
    for (JsonElement p : permissions) {
      JsonObject permission = p.getAsJsonObject();
      if ("group".equals(string(permission, "type"))) {
        for (JsonElement group : data.getAsJsonArray("groups")) {
          if (group.getAsJsonObject().get("email").equals(permission.get("emailAddress"))) {
            permission.add("displayName", group.getAsJsonObject().get("name"));
          }
        }
      } else if ("domain".equals(string(permission, "type")) && !permission.has("allowFileDiscovery")) {
        permission.addProperty("allowFileDiscovery", false);
      }
    }
    for (JsonElement owner : owners) {
      permissions.add(json("{\"type\":\"user\",\"role\":\"owner\"}"));
      permissions.get(permissions.size() - 1).getAsJsonObject().add("emailAddress", owner.getAsJsonObject().get("emailAddress"));
    }
    view.add("permissions", permissions);
    int rank = ROLES.indexOf(role(file, user));
    boolean folder = FOLDER.equals(string(file, "mimeType"));
    boolean writer = rank >= ROLES.indexOf("writer");
    boolean owner = rank == ROLES.indexOf("owner");
    JsonObject capabilities = new JsonObject();
    capabilities.addProperty("canAddChildren", folder && writer);
    capabilities.addProperty("canComment", rank >= ROLES.indexOf("commenter"));
    capabilities.addProperty("canCopy", !folder);
    capabilities.addProperty("canDelete", owner);
    capabilities.addProperty("canDownload", true);
    capabilities.addProperty("canEdit", writer);
    capabilities.addProperty("canListChildren", folder);
    capabilities.addProperty("canMoveItemIntoTeamDrive", owner);
    capabilities.addProperty("canReadRevisions", writer);
    capabilities.addProperty("canRemoveChildren", folder && writer);
    capabilities.addProperty("canRename", writer);
    capabilities.addProperty("canShare", writer);
    capabilities.addProperty("canTrash", owner);
    capabilities.addProperty("canUntrash", owner);
    view.add("capabilities", capabilities);
    return view;
  }

  private static byte[] content(JsonObject file) {
    return file.has("content") ? file.get("content").getAsString().getBytes(StandardCharsets.UTF_8) : new byte[0];
  }

  /** Keeps only the top-level fields named in a Drive "fields" parameter, e.g. "id,owners(emailAddress)". */
  private static JsonObject selectFields(JsonObject object, String fields) {
    if (fields == null || fields.isEmpty() || fields.equals("*")) {
      return object;
    }
    JsonObject selected = new JsonObject();
    // Nested selections in parentheses are stripped, so the whole field is returned, unlike Drive,
    // which trims nested objects to the named subfields.
    for (String field : fields.replaceAll("\\([^)]*\\)", "").split(",")) {
      if (object.has(field.trim())) {
        selected.add(field.trim(), object.get(field.trim()));
      }
    }
    return selected;
  }

  private static byte[] download(JsonObject file) throws ApiError {
    if (string(file, "mimeType").startsWith("application/vnd.google-apps.")) {
      throw new ApiError(403, "fileNotDownloadable", "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
    }
    return content(file);
  }

  private static byte[] export(JsonObject file, String mimeType) throws ApiError {
    if (!EXPORTS.getOrDefault(string(file, "mimeType"), List.of()).contains(mimeType)) {
      throw new ApiError(400, "badRequest", "The requested conversion is not supported.");
    }
    // The stored content is returned unchanged, not converted to the requested type as Drive does.
    return content(file);
  }

  private static JsonObject page(String field, List<JsonObject> items, Map<String, String> params, String sizeParam, int defaultSize) {
    // Page tokens here are plain item offsets: with pageSize 100, the second page has token 100
    // and holds items 100 to 199, where Drive hands out opaque tokens.
    int from = params.containsKey("pageToken") && !params.get("pageToken").isEmpty() ? Integer.parseInt(params.get("pageToken")) : 0;
    int size = params.containsKey(sizeParam) ? Integer.parseInt(params.get(sizeParam)) : defaultSize;
    JsonObject page = new JsonObject();
    if (from < items.size()) {
      JsonArray array = new JsonArray();
      items.subList(from, Math.min(items.size(), from + size)).forEach(array::add);
      page.add(field, array);
    }
    if (from + size < items.size()) {
      page.addProperty("nextPageToken", String.valueOf(from + size));
    }
    return page;
  }

  private JsonObject listFiles(String user, Map<String, String> params) throws ApiError {
    Predicate<JsonObject> query = params.containsKey("q") ? parseQuery(params.get("q"), user) : f -> true;
    List<JsonObject> matches = new ArrayList<>();
    for (JsonObject file : files.values()) {
      if (role(file, user) != null && query.test(file)) {
        matches.add(view(file, user));
      }
    }
    JsonObject page = page("files", matches, params, "pageSize", 100);
    if (!page.has("files")) {
      page.add("files", new JsonArray());
    }
    return page;
  }

  private JsonObject listChanges(String user, Map<String, String> params) {
    // A request without pageToken throws here and gets a 500, where Drive answers 400 for the
    // missing required parameter.
    int from = Integer.parseInt(params.get("pageToken")) - 1;
    int size = params.containsKey("pageSize") ? Integer.parseInt(params.get("pageSize")) : 100;
    JsonObject page = json("{\"kind\":\"drive#changeList\",\"changes\":[]}");
    int i = Math.max(from, 0);
    for (; i < changes.size() && page.getAsJsonArray("changes").size() < size; i++) {
      Change change = changes.get(i);
      if (role(change.file(), user) != null) {
        JsonObject out = new JsonObject();
        out.addProperty("kind", "drive#change");
        out.addProperty("type", "file");
        out.addProperty("fileId", change.fileId());
        out.addProperty("removed", change.removed());
        if (!change.removed()) {
          out.add("file", view(change.file(), user));
        }
        page.getAsJsonArray("changes").add(out);
      }
    }
    if (i < changes.size()) {
      page.addProperty("nextPageToken", String.valueOf(i + 1));
    } else {
      page.addProperty("newStartPageToken", String.valueOf(changes.size() + 1));
    }
    return page;
  }

  /** Parses Drive's query language: 'X' in parents, field =|!=|contains|<|>|<=|>= 'value', and, or, not, (). */
  private Predicate<JsonObject> parseQuery(String q, String user) throws ApiError {
    List<String> tokens = new ArrayList<>();
    Matcher matcher = TOKEN.matcher(q);
    int at = 0;
    while (at < q.trim().length() && matcher.find(at) && matcher.start() == at) {
      tokens.add(matcher.group(1));
      at = matcher.end();
    }
    if (!q.substring(at).isBlank()) {
      throw new ApiError(400, "invalid", "Invalid Value");
    }
    int[] pos = {0};
    Predicate<JsonObject> predicate = parseOr(tokens, pos, user);
    if (pos[0] != tokens.size()) {
      throw new ApiError(400, "invalid", "Invalid Value");
    }
    return predicate;
  }

  private Predicate<JsonObject> parseOr(List<String> tokens, int[] pos, String user) throws ApiError {
    Predicate<JsonObject> left = parseAnd(tokens, pos, user);
    while (pos[0] < tokens.size() && tokens.get(pos[0]).equalsIgnoreCase("or")) {
      pos[0]++;
      left = left.or(parseAnd(tokens, pos, user));
    }
    return left;
  }

  private Predicate<JsonObject> parseAnd(List<String> tokens, int[] pos, String user) throws ApiError {
    Predicate<JsonObject> left = parseNot(tokens, pos, user);
    while (pos[0] < tokens.size() && tokens.get(pos[0]).equalsIgnoreCase("and")) {
      pos[0]++;
      left = left.and(parseNot(tokens, pos, user));
    }
    return left;
  }

  private Predicate<JsonObject> parseNot(List<String> tokens, int[] pos, String user) throws ApiError {
    if (pos[0] >= tokens.size()) {
      throw new ApiError(400, "invalid", "Invalid Value");
    }
    String first = tokens.get(pos[0]++);
    if (first.equalsIgnoreCase("not")) {
      return parseNot(tokens, pos, user).negate();
    }
    if (first.equals("(")) {
      Predicate<JsonObject> inner = parseOr(tokens, pos, user);
      if (pos[0] >= tokens.size() || !tokens.get(pos[0]++).equals(")")) {
        throw new ApiError(400, "invalid", "Invalid Value");
      }
      return inner;
    }
    if (pos[0] + 2 > tokens.size()) {
      throw new ApiError(400, "invalid", "Invalid Value");
    }
    String operator = tokens.get(pos[0]++);
    String operand = tokens.get(pos[0]++);
    if (operator.equals("in") && first.startsWith("'")) {
      String value = unquote(first);
      return f -> f.has(operand) && (f.getAsJsonArray(operand).contains(new JsonPrimitive(value))
          && (!value.equals("root") || isOwner(f, user)));
    }
    String value = unquote(operand);
    return f -> {
      String actual = f.has(first) ? f.get(first).getAsString() : first.equals("trashed") ? "false" : "";
      int compared = actual.compareTo(value);
      return switch (operator) {
        case "=" -> compared == 0;
        case "!=" -> compared != 0;
        case "contains" -> actual.contains(value);
        case "<" -> compared < 0;
        case ">" -> compared > 0;
        case "<=" -> compared <= 0;
        case ">=" -> compared >= 0;
        // An operator outside this list matches nothing, where Drive answers 400 Invalid Value for
        // a query it cannot parse.
        default -> false;
      };
    };
  }

  private static String unquote(String token) {
    return token.startsWith("'") ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token;
  }

  // ---- Admin Directory ----

  private void requireAdmin(String user) throws ApiError {
    JsonObject admin = directoryUser(user);
    if (admin == null || !admin.has("isAdmin") || !admin.get("isAdmin").getAsBoolean()) {
      throw new ApiError(403, "forbidden", "Not Authorized to access this resource/api");
    }
  }

  private JsonObject listUsers(String user, Map<String, String> params) throws ApiError {
    requireAdmin(user);
    Matcher terms = Pattern.compile("(\\w+):('([^']*)'|\\S+)").matcher(params.getOrDefault("query", ""));
    Map<String, String> query = new HashMap<>();
    while (terms.find()) {
      query.put(terms.group(1), terms.group(3) != null ? terms.group(3) : terms.group(2));
    }
    List<JsonObject> users = new ArrayList<>();
    for (JsonElement u : data.getAsJsonArray("users")) {
      JsonObject candidate = u.getAsJsonObject();
      boolean matches = query.entrySet().stream().allMatch(term -> {
        String actual = String.valueOf(string(candidate, term.getKey().equals("email") ? "primaryEmail" : term.getKey()));
        return term.getValue().endsWith("*") ? actual.startsWith(term.getValue().substring(0, term.getValue().length() - 1))
            : actual.equals(term.getValue());
      });
      if (matches) {
        // Each user is returned with only primaryEmail, where Directory returns the full user
        // resource.
        users.add(json("{\"primaryEmail\":\"" + string(candidate, "primaryEmail") + "\"}"));
      }
    }
    return page("users", users, params, "maxResults", 100);
  }

  private JsonObject listGroups(String user, Map<String, String> params) throws ApiError {
    requireAdmin(user);
    String member = params.get("userKey");
    if (directoryUser(member) == null) {
      throw new ApiError(404, "notFound", "Resource Not Found: userKey");
    }
    // The group list is not paged, where Directory pages it with maxResults and pageToken.
    JsonObject groups = json("{\"kind\":\"admin#directory#groups\",\"groups\":[]}");
    for (JsonObject group : groupsOf(member)) {
      if (!params.containsKey("domain") || string(group, "email").endsWith("@" + params.get("domain"))) {
        groups.getAsJsonArray("groups").add(group);
      }
    }
    return groups;
  }
}
