package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import googleapis.GoogleApisServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrDocumentList;

/** The Google APIs replacement on a copy of the example data, and one example host, shared by the tests. */
public final class TestDrive {
  public static final Path DATA = Paths.get("target/test-drive.json");
  private static ExampleHost host;

  private TestDrive() {
  }

  /**
   * Runs once per JVM. The data is copied before the server starts, and later calls return the
   * same host, so host state carries over between tests.
   */
  public static synchronized ExampleHost host() throws Exception {
    if (host == null) {
      useData("drive.json");
      new GoogleApisServer(DATA).start();
      // Cleared first so that nothing from an earlier run is loaded.
      FileUtils.deleteDirectory(new File("target/test-host-state"));
      host = new ExampleHost(Paths.get("target/test-host-state"));
    }
    return host;
  }

  /** Serves one of stubs/example's data files; the server records the difference as changes. */
  public static void useData(String example) throws Exception {
    Files.copy(Paths.get("stubs/example", example), DATA, StandardCopyOption.REPLACE_EXISTING);
  }

  /** Adds text files, named by their ids, to the served data under one parent folder and owner. */
  public static void addFiles(String parent, String owner, String... ids) throws Exception {
    for (String id : ids) {
      // "%1$s" reuses the id, and plain %s takes the next argument regardless, so id f-minutes
      // gives name f-minutes.txt and content "f-minutes".
      addFile(String.format("{\"id\": \"%s\", \"name\": \"%1$s.txt\", \"mimeType\": \"text/plain\", \"parents\": [\"%s\"], "
          + "\"owners\": [{\"emailAddress\": \"%s\"}], \"createdTime\": \"2026-04-01T10:00:00.000Z\", "
          + "\"modifiedTime\": \"2026-04-01T10:00:00.000Z\", \"content\": \"%1$s\"}", id, parent, owner));
    }
  }

  /** Adds one file, in the data file's form, to the served data. */
  public static void addFile(String file) throws Exception {
    JsonObject data = JsonParser.parseString(Files.readString(DATA)).getAsJsonObject();
    data.getAsJsonArray("files").add(JsonParser.parseString(file));
    Files.writeString(DATA, data.toString());
  }

  /** An example data source under another id, with its own recrawl collection and the given properties. */
  public static DataSource dataSource(String example, String id, Object... properties) throws Exception {
    Map<String, Object> props = ExampleHost.loadDataSource(Paths.get("stubs/example", example)).getProperties();
    // Each id gets its own collection, with hyphens changed to underscores: full-oauth gives
    // recrawl_full_oauth.
    props.put("f.fs.RecrawlCollectionName", "recrawl_" + id.replace('-', '_'));
    // Properties come as name, value pairs. A trailing name without a value throws.
    for (int i = 0; i < properties.length; i += 2) {
      props.put((String) properties[i], properties[i + 1]);
    }
    return new DataSource(id, props);
  }

  public static Map<String, JsonObject> documents(List<JsonObject> lines) {
    // Lines with an id are documents. A duplicate id makes toMap throw.
    return lines.stream().filter(l -> l.has("id")).collect(Collectors.toMap(l -> l.get("id").getAsString(), l -> l));
  }

  public static List<String> deletes(List<JsonObject> lines) {
    // Sorted so that tests can compare against a fixed list.
    return lines.stream().filter(l -> l.has("delete")).map(l -> l.get("delete").getAsString()).sorted().collect(Collectors.toList());
  }

  public static SolrDocumentList recrawlRecords(DataSource ds) throws Exception {
    // Only this data source's records, matched on data_source_id_s.
    return host().getInjector().getInstance(SolrClientFactory.class).getSolrServer(ds.getString("f.fs.RecrawlCollectionName"))
        .query(new SolrQuery("data_source_id_s:" + ds.getId())).getResults();
  }
}
