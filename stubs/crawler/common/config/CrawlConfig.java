// Stand-in for the Ixsadex Fusion platform (Anda crawler): the crawl configuration that the host builds from a
// data source. Its properties are flat; those starting "f.fs." form the "fs" section with the prefix removed, and
// every property is also a global. The emitter section holds the connector job.
package crawler.common.config;

import com.google.inject.Injector;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import crawler.common.filesystem.FS;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps a data source, the host's injector, checkpoint and file system, plus mutable crawl state
 * and checkpoint parameters. Each call to section rebuilds a map by keeping the properties that
 * start with "f.<name>." and removing that prefix, so a View holds a copy taken when it was made.
 * Asking the emitter section for connector_job makes a new ConnectorJob each time instead of
 * reading a property.
 */
public class CrawlConfig {
  private final DataSource dataSource;
  private final Injector injector;
  private final Checkpoint checkpoint;
  private final FS fs;
  private JobStatus.State crawlState = JobStatus.State.RUNNING;
  private Map<String, Object> checkpointParams;

  public CrawlConfig(DataSource dataSource, Injector injector, Checkpoint checkpoint, FS fs) {
    this.dataSource = dataSource;
    this.injector = injector;
    this.checkpoint = checkpoint;
    this.fs = fs;
  }

  public Injector getInjector() {
    return injector;
  }

  public Checkpoint getCheckpoint() {
    return checkpoint;
  }

  /** The file system that the host opened for this crawl. */
  public FS getFS() {
    return fs;
  }

  public List<String> getEmitterConfigKeys() {
    return List.of("emitter");
  }

  public Object get(String section, String key) {
    return "emitter".equals(section) && "connector_job".equals(key) ? new ConnectorJob(dataSource) : section(section).get(key);
  }

  public JobStatus.State getCrawlState() {
    return crawlState;
  }

  public void setCrawlState(JobStatus.State crawlState) {
    this.crawlState = crawlState;
  }

  public Map<String, Object> getCheckpointParams() {
    return checkpointParams;
  }

  public void setCheckpointParams(Map<String, Object> checkpointParams) {
    this.checkpointParams = checkpointParams;
  }

  public <T> View<T> view(String section) {
    return new View<>(this, section);
  }

  Map<String, Object> section(String name) {
    String prefix = "f." + name + ".";
    Map<String, Object> section = new HashMap<>();
    dataSource.getProperties().forEach((k, v) -> {
      if (k.startsWith(prefix)) {
        section.put(k.substring(prefix.length()), v);
      }
    });
    return section;
  }

  /** The view of one section of the configuration, as a component sees it. */
  public static class View<T> {
    private final CrawlConfig config;
    private final DataSource section;

    View(CrawlConfig config, String section) {
      this.config = config;
      this.section = new DataSource(config.dataSource.getId(), config.section(section));
    }

    public String getString(String key) {
      return section.getString(key);
    }

    public String getString(String key, String defaultValue) {
      String value = section.getString(key);
      return value == null ? defaultValue : value;
    }

    public int getInteger(String key, int defaultValue) {
      return section.getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
      return section.getBoolean(key, defaultValue);
    }

    public Map<String, Object> getMap(String name) {
      return config.section(name);
    }

    public Object getGlobal(String key) {
      return config.dataSource.getProperty(key);
    }

    public boolean getGlobalBoolean(String key) {
      return config.dataSource.getBoolean(key, false);
    }

    public String[] getGlobalStringArray(String key) {
      List<?> values = (List<?>) config.dataSource.getProperty(key);
      return values == null ? new String[0] : values.stream().map(String::valueOf).toArray(String[]::new);
    }

    public CrawlConfig getFullConfig() {
      return config;
    }

    public String getID() {
      return config.dataSource.getId();
    }
  }
}
