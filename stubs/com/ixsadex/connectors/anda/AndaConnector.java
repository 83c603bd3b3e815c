// Stand-in for the Ixsadex Fusion platform: the connector's data-source operations.
package com.ixsadex.connectors.anda;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import host.HostState;

public class AndaConnector {
  protected final SolrClientFactory solrClientFactory;

  @Inject
  private HostState state;

  public AndaConnector(SolrClientFactory solrClientFactory) {
    this.solrClientFactory = solrClientFactory;
  }

  public DataSource getDataSource(String id) {
    return state.getDataSource(id);
  }

  /** Clears the host's crawl state of the data source: its checkpoint and stored signatures. */
  public void reset(String id) throws Exception {
    state.clear(id);
  }
}
