package ch.fendenix.tax.common.presentation.cd.util;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Proxy settings for internet connections: off, the system's settings, or a fixed host and port.
 * Immutable.
 */
public final class ProxyConfig {

	private final boolean proxyEnabled;

	private final boolean systemSettingsEnabled;

	private final @Nullable String host;

	private final int port;

	/**
	 * @param proxyEnabled whether a proxy is used at all
	 * @param systemSettingsEnabled whether the system's proxy settings are used instead of host and port
	 * @param host the proxy host, may be null
	 * @param port the proxy port, 0 when unset
	 */
	public ProxyConfig(boolean proxyEnabled, boolean systemSettingsEnabled, @Nullable String host, int port) {
		// Nothing is validated here. The host may be null and the port 0 even when the proxy is
		// enabled, and both flags may be set together.
		this.proxyEnabled = proxyEnabled;
		this.systemSettingsEnabled = systemSettingsEnabled;
		this.host = host;
		this.port = port;
	}

	/** @return whether a proxy is used */
	public boolean isProxyEnabled() {
		return proxyEnabled;
	}

	/** @return whether the system's proxy settings are used */
	public boolean isSystemSettingsEnabled() {
		return systemSettingsEnabled;
	}

	/** @return the proxy host, may be null */
	public @Nullable String getHost() {
		return host;
	}

	/** @return the proxy port, 0 when unset */
	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		// An unset host is printed as "null".
		return "ProxyConfig[enabled=" + proxyEnabled + ", system=" + systemSettingsEnabled + ", host=" + host
			+ ", port=" + port + "]";
	}
}
