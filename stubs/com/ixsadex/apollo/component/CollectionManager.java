// Stand-in for the Ixsadex Fusion platform: the collections of the search cluster, each a Solr core made from the
// plain configset in stubs/solr.
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.solr.core.CoreContainer;

@Singleton
public class CollectionManager {
  private final CoreContainer container;

  @Inject
  public CollectionManager(SearchClusterComponent searchCluster) {
    this.container = searchCluster.getContainer();
  }

  public Optional<Collection> getCollection(String name) {
    return container.getAllCoreNames().contains(name)
        ? Optional.of(new Collection(name, null, "default", -1, null, null)) : Optional.empty();
  }

  public void createCollection(Collection collection) throws RESTError {
    Path instanceDir = Paths.get(container.getSolrHome(), collection.getId());
    try {
      FileUtils.copyDirectory(Paths.get("stubs/solr/conf").toFile(), instanceDir.resolve("conf").toFile());
      container.create(collection.getId(), instanceDir, Map.of(), false);
    } catch (Exception e) {
      throw new RESTError("Could not create collection " + collection.getId(), e);
    }
  }
}
