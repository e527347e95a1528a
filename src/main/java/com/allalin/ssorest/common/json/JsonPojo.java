package com.allalin.ssorest.common.json;

import java.io.Serializable;

/**
 * Marker interface for objects that are POJO in nature.
 *
 */
public interface JsonPojo extends Serializable {
};
