// Example host (stubs/): does the Fusion platform's part for the connector. It loads a data source, wires the
// stand-in components, and runs a crawl, a reset or a security-filter look-up through the connector's own classes.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.component.IgniteComponent;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.anda.GoogleDriveConnector;
import com.ixsadex.connectors.anda.GoogleDriveSecurityFilter;
import com.ixsadex.connectors.anda.GoogleDriveSecurityTrimmingProps;
import com.ixsadex.connectors.anda.type.supplier.FieldMappingsGoogleDriveDefaultSupplier;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FS;
import crawler.common.filesystem.impl.GoogleDriveFS;
import crawler.common.filesystem.impl.GoogleDriveFsFetcher;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.apache.ignite.configuration.CacheConfiguration;

public class ExampleHost {
  private static final Gson GSON = new Gson();

  private final HostState state;
  private final Injector injector;

  public ExampleHost(Path stateDir) {
    state = new HostState(stateDir);
    injector = Guice.createInjector(binder -> binder.bind(HostState.class).toInstance(state));
  }

  public Injector getInjector() {
    return injector;
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: stubs/run crawl|reset DATASOURCE.json | filter DATASOURCE.json USER...");
      System.exit(2);
    }
    int status = 0;
    try {
      ExampleHost host = new ExampleHost(Paths.get("target/host-state"));
      DataSource ds = loadDataSource(Paths.get(args[1]));
      switch (args[0]) {
        case "crawl" -> host.crawl(ds).forEach(System.out::println);
        case "reset" -> {
          host.reset(ds);
          System.out.println("reset " + ds.getId() + ": the next crawl is a full one");
        }
        case "filter" -> {
          for (int i = 2; i < args.length; i++) {
            SecurityFilter filter = host.filter(ds, args[i]);
            System.out.println(args[i] + ": " + (filter == null ? "no security filter" : filter.getFilterQuery()));
          }
        }
        default -> throw new IllegalArgumentException("unknown command " + args[0]);
      }
    } catch (Throwable e) {
      System.err.println("error: " + e);
      status = 1;
    }
    System.exit(status);
  }

  /** Reads a data source file ({"id", "properties"}) and fills its security-trimming group as the platform's form does. */
  public static DataSource loadDataSource(Path file) throws Exception {
    JsonObject json = GSON.fromJson(Files.readString(file), JsonObject.class);
    Map<String, Object> properties = GSON.fromJson(json.get("properties"), new TypeToken<Map<String, Object>>() {}.getType());
    Map<String, Object> group = (Map<String, Object>) properties.computeIfAbsent("enable_security_trimming", k -> new LinkedHashMap<>());
    for (Field field : GoogleDriveSecurityTrimmingProps.class.getDeclaredFields()) {
      Annotations.SchemaProperty property = field.getAnnotation(Annotations.SchemaProperty.class);
      if (property != null && !property.defaultValue().isEmpty() && !group.containsKey(property.name())) {
        String value = property.defaultValue();
        group.put(property.name(), field.getType() == Boolean.class ? (Object) Boolean.valueOf(value)
            : field.getType() == Integer.class ? (Object) Integer.valueOf(value) : value);
      }
    }
    return new DataSource(json.get("id").getAsString(), properties);
  }

  /** Crawls a data source; gives each indexed document and each delete as a JSON object. */
  public List<JsonObject> crawl(DataSource ds) throws Exception {
    state.add(ds);
    Map<String, Map<String, Object>> saved = state.load(ds.getId());
    Map<String, Object> signatures = saved.get("signatures");
    Map<String, Object> checkpoint = saved.get("checkpoint");
    GoogleDriveFS fs = new GoogleDriveFS();
    CrawlConfig config = new CrawlConfig(ds, injector, checkpoint == null ? null : new Checkpoint(checkpoint), fs);
    CrawlConfig.View<FS> fsConfig = config.view("fs");
    fs.validateConfig(fsConfig);
    fs.init(fsConfig);
    fs.open();
    GoogleDriveFsFetcher fetcher = new GoogleDriveFsFetcher();
    List<JsonObject> output = new ArrayList<>();
    try {
      fetcher.init(config.view("fetcher"));
      Deque<String[]> queue = new ArrayDeque<>();
      for (String startLink : fsConfig.getGlobalStringArray("startLinks")) {
        queue.add(new String[] {startLink, (String) signatures.get(startLink)});
      }
      List<FieldMappingRule> rules = new FieldMappingsGoogleDriveDefaultSupplier().getDefaultFieldMappingRules();
      while (!queue.isEmpty()) {
        String[] link = queue.poll();
        if (fetcher.filter(link[0])) {
          continue;
        }
        Content content = fetcher.fetch(link[0], 0, link[1]);
        if (content.getSignature() != null) {
          signatures.put(link[0], content.getSignature());
        }
        content.getLinks().forEach(id -> queue.add(new String[] {id, (String) signatures.get(id)}));
        content.getLinkMap().forEach((id, signature) -> queue.add(new String[] {id, signature}));
        JsonObject line = new JsonObject();
        if (content.getDeleteByField() != null) {
          line.addProperty("delete", content.getDeleteByField() + ":" + content.getID());
        } else if (!content.isStatus()) {
          Map<String, Object> fields = new LinkedHashMap<>();
          content.getMetadata().forEach((name, metadata) -> fields.put(name, metadata.getValue()));
          for (FieldMappingRule rule : rules) {
            if (rule.getOperation() == FieldMappingRule.Operation.MOVE && fields.containsKey(rule.getSource())) {
              fields.put(rule.getTarget(), fields.remove(rule.getSource()));
            }
          }
          line.addProperty("id", content.getID());
          line.add("fields", GSON.toJsonTree(fields));
          line.addProperty("content", new String(content.getData(), StandardCharsets.UTF_8));
        } else {
          continue;
        }
        output.add(line);
      }
      config.setCrawlState(JobStatus.State.FINISHED);
    } finally {
      fetcher.shutdown();
      fs.shutdown();
    }
    if (config.getCheckpointParams() != null) {
      saved.put("checkpoint", config.getCheckpointParams());
    }
    state.save(ds.getId(), saved);
    return output;
  }

  public void reset(DataSource ds) throws Exception {
    state.add(ds);
    injector.getInstance(GoogleDriveConnector.class).reset(ds.getId());
  }

  /** The security filter of a user, cached in Ignite for cache_expiration_time seconds unless security_filter_cache is off. */
  public SecurityFilter filter(DataSource ds, String user) {
    Map<String, Object> group = (Map<String, Object>) ds.getProperty("enable_security_trimming");
    long seconds = Boolean.TRUE.equals(group.get("security_filter_cache"))
        ? ((Number) group.get("cache_expiration_time")).longValue() : 0;
    CacheConfiguration<String, SecurityFilter> cache = new CacheConfiguration<String, SecurityFilter>("security-filter-" + ds.getId())
        .setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.SECONDS, seconds)));
    return injector.getInstance(GoogleDriveSecurityFilter.class).buildSecurityFilter(ds, new Subject(user),
        injector.getInstance(IgniteComponent.class).get().getOrCreateCache(cache));
  }
}
