// Part of the example host (it does the Fusion platform's part): the host's data sources and what it keeps between
// crawls in its state folder: the Solr home, and each data source's checkpoint and stored signatures.
package host;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.connectors.models.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class HostState {
  private static final Gson GSON = new Gson();

  private final Path dir;
  private final Map<String, DataSource> dataSources = new HashMap<>();

  public HostState(Path dir) {
    this.dir = dir;
  }

  public Path getDir() {
    return dir;
  }

  public void add(DataSource dataSource) {
    dataSources.put(dataSource.getId(), dataSource);
  }

  public DataSource getDataSource(String id) {
    return dataSources.get(id);
  }

  /** The checkpoint params ("checkpoint") and stored signatures ("signatures") of a data source. */
  public Map<String, Map<String, Object>> load(String id) throws IOException {
    Path file = file(id);
    Map<String, Map<String, Object>> saved = Files.exists(file)
        ? GSON.fromJson(Files.readString(file), new TypeToken<Map<String, Map<String, Object>>>() {}.getType())
        : null;
    return saved != null ? saved : new HashMap<>(Map.of("signatures", new HashMap<>()));
  }

  public void save(String id, Map<String, Map<String, Object>> saved) throws IOException {
    Files.createDirectories(dir);
    Files.writeString(file(id), GSON.toJson(saved));
  }

  public void clear(String id) throws IOException {
    Files.deleteIfExists(file(id));
  }

  private Path file(String id) {
    return dir.resolve("crawl-" + id + ".json");
  }
}
