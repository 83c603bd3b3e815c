// Stand-in for the Ixsadex Fusion platform: Solr clients of the search cluster.
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.apache.solr.client.solrj.SolrClient;

@Singleton
public class SolrClientFactory {
  private final SearchClusterComponent searchCluster;

  @Inject
  public SolrClientFactory(SearchClusterComponent searchCluster) {
    this.searchCluster = searchCluster;
  }

  public SolrClient getSolrServer(String name) {
    return searchCluster.getSolrServer(name);
  }
}
