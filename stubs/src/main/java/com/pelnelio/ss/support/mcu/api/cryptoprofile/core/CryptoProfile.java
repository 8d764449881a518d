/* Stand-in for the IDE platform: the keys for a secure device (opaque; SecurePartUtils creates them). */
package com.pelnelio.ss.support.mcu.api.cryptoprofile.core;

public class CryptoProfile {
}
