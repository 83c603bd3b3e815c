// Stand-in for the Ixsadex Fusion platform: the platform's Ignite node, here one local node that discovers only on
// loopback.
package com.ixsadex.apollo.component;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import host.HostState;

import java.util.List;

import org.apache.ignite.Ignite;
import org.apache.ignite.Ignition;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.logger.NullLogger;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

@Singleton
public class IgniteComponent {
  private final HostState state;
  private Ignite ignite;

  @Inject
  public IgniteComponent(HostState state) {
    this.state = state;
  }

  public synchronized Ignite get() {
    if (ignite == null) {
      ignite = Ignition.start(new IgniteConfiguration()
          .setIgniteInstanceName("anda-" + System.identityHashCode(this))
          .setLocalHost("127.0.0.1")
          .setWorkDirectory(state.getDir().resolve("ignite").toAbsolutePath().toString())
          .setGridLogger(new NullLogger())
          .setMetricsLogFrequency(0)
          .setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(
              new TcpDiscoveryVmIpFinder().setAddresses(List.of("127.0.0.1:47500..47509")))));
    }
    return ignite;
  }
}
