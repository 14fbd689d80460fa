/*
 * Holds one base64 discovery packet string that Jackson reads under one JSON name and writes under
 * another.
 */
package com.zebra.bluetoothconnector.json;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DiscoveryPacket {

  private String discoveryPacketBase64 = null;

  public DiscoveryPacket() {}

  public DiscoveryPacket(String discoveryPacketBase64) {
      this.discoveryPacketBase64 = discoveryPacketBase64;
  }

  @JsonProperty("discovery_b64")
  public String getDiscoveryPacketBase64() {
      return discoveryPacketBase64;
  }

  /**
   * Deserialization fills this from "ip.discovery_packet", while the getter serializes it as
   * "discovery_b64".
   */
  @JsonProperty("ip.discovery_packet")
  public void setDiscoveryPacketBase64(final String discoveryPacketBase64) {
      this.discoveryPacketBase64 = discoveryPacketBase64;
  }
}
