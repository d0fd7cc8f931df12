/*
 * Pass/fail tests for a config's version and for each provider config.
 */
package com.tellafen.crypto.config;

import com.tellafen.crypto.Version;

public interface VersionChecker {
	boolean checkVersion(Version version);
	boolean checkProviderVersion(ProviderConfig providerConfig);
}
