package com.allalin.ssorest.plugin.common;

import com.allalin.ssorest.common.utils.StringUtil;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Settings of a plugin: the gateway it talks to, the secret it shares with the gateway, the
 * cookie zone and the comma-separated names of the headers it does not send.
 */
@Data
@NoArgsConstructor
public class CommonPluginConfiguration implements Serializable {
	private static final long serialVersionUID = 3960937937062525375L;

	public static final String GATEWAY_URL = "gatewayUrl";
	public static final String SECRET_KEY = "secretKey";
	public static final String COOKIE_ZONE = "cookieZone";
	public static final String FILTERED_HEADERS = "filteredHeaders";

	String gatewayUrl;
	String secretKey;
	String cookieZone;
	String filteredHeaders;

	/**
	 * Reads the settings by their names; gatewayUrl is required.
	 */
	public CommonPluginConfiguration(Map<String, String> parameters) {
		gatewayUrl = parameters.get(GATEWAY_URL);
		if (!StringUtil.isNotBlank(gatewayUrl)) {
			throw new IllegalArgumentException(GATEWAY_URL + " is required");
		}
		secretKey = parameters.get(SECRET_KEY);
		cookieZone = parameters.get(COOKIE_ZONE);
		filteredHeaders = parameters.get(FILTERED_HEADERS);
	}
}
