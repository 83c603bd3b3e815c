// Stand-in for the Ixsadex Fusion platform: the state of a crawl job.
package com.ixsadex.connectors.models;

public class JobStatus {
  public enum State {
    RUNNING, FINISHED
  }
}
