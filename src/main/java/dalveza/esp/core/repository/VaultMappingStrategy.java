/*
 * Declares a two-way mapping between fuids and relative paths; Vault appends UrlForFuid's result
 * to its root directory.
 */
package dalveza.esp.core.repository;

import dalveza.esp.exception.InvalidURLException;
import dalveza.esp.exception.InvalidUuidException;

public interface VaultMappingStrategy {
	public String UrlForFuid(String fuid) throws InvalidUuidException;
	public String FuidForUrl(String url) throws InvalidURLException;
}
