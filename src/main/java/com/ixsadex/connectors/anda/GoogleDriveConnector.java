/*
 * Resets a Google Drive data source by deleting its indexed documents from the collection named in
 * the data source's recrawl setting, and only then running the inherited reset.
 */
package com.ixsadex.connectors.anda;

import com.google.inject.Inject;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.connectors.models.DataSource;

import crawler.common.filesystem.util.GoogleDriveConstants;

import org.apache.solr.client.solrj.SolrClient;

public class GoogleDriveConnector extends AndaConnector {

  @Inject
  public GoogleDriveConnector(SolrClientFactory solrClientFactory) {
    super(solrClientFactory);
  }

  @Override
  public void reset(String dsID) throws Exception {
    DataSource ds = getDataSource(dsID);
    String collectionName = ds.getString("f.fs.RecrawlCollectionName");
    SolrClient solrClient = solrClientFactory.getSolrServer(collectionName);
    // Removes every document whose data-source id field equals dsID, so documents of other data
    // sources in the same collection stay.
    solrClient.deleteByQuery(String.format("%s:%s", GoogleDriveConstants.DS_ID_FIELD, dsID));
    // The commit makes the deletion visible before the base reset runs.
    solrClient.commit(collectionName);
    super.reset(dsID);
  }
}
