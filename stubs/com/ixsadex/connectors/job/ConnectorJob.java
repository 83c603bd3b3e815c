// Stand-in for the Ixsadex Fusion platform: the job that runs a crawl of one data source.
package com.ixsadex.connectors.job;

import com.ixsadex.connectors.models.DataSource;

public class ConnectorJob {
  private final DataSource dataSource;

  public ConnectorJob(DataSource dataSource) {
    this.dataSource = dataSource;
  }

  public DataSource getDataSource() {
    return dataSource;
  }
}
