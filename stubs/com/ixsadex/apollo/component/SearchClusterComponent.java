// Stand-in for the Ixsadex Fusion platform: the search cluster, one embedded Solr whose home is in the host's
// state folder.
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import host.HostState;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;

@Singleton
public class SearchClusterComponent {
  private final CoreContainer container;

  @Inject
  public SearchClusterComponent(HostState state) {
    Path home = state.getDir().resolve("solr").toAbsolutePath();
    try {
      Files.createDirectories(home);
      if (!Files.exists(home.resolve("solr.xml"))) {
        Files.writeString(home.resolve("solr.xml"), "<solr/>");
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    container = CoreContainer.createAndLoad(home);
  }

  CoreContainer getContainer() {
    return container;
  }

  public SolrClient getSolrServer(String name) {
    return new EmbeddedSolrServer(container, name);
  }
}
