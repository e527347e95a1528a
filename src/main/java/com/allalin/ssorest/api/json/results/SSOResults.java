/*
 * Defines the read-only shape of an SSO result: JAXB maps it to XML, and SSOResultsGson maps it to
 * JSON. Subclasses supply every value through the abstract getters. With XmlAccessType.NONE, only
 * members marked XmlElement are bound. getResults is XmlTransient, so it appears in neither XML
 * nor the JSON that SSOResultsGson writes.
 */
package com.allalin.ssorest.api.json.results;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import com.allalin.ssorest.api.MultiValuedPropertiesJAXBAdapter;
import com.allalin.ssorest.common.collections.MultiValuedProperties;
import com.allalin.ssorest.httpagent.tid.TransactionId;

import java.io.Serializable;
import java.util.List;

@XmlRootElement(
		namespace="http://vendor.example/xsd/ssorest/ssoResults.xsd", 
		name="ssoResults")
@XmlType(namespace="http://vendor.example/xsd/ssorest/ssoResults.xsd")
@XmlAccessorType(XmlAccessType.NONE)
public abstract class SSOResults implements Serializable {

	private static final long serialVersionUID = 5355073869768761027L;

	@XmlElement
	public abstract int getReason();

	@XmlElement
	public abstract int getReturnCode();

	@XmlElement(nillable=true)
	public abstract String getSessionId();

	@XmlElement(nillable=true)
	public abstract String getSessionData();

	@XmlElement
	public abstract String getResponseRedirectURL();

	@XmlElement(nillable=true)
	public abstract String getUserDN();

	@XmlElement(nillable=true)
	public abstract String getUserName();

	@XmlElement(nillable=true)
	public abstract String getClientIP();

	@XmlElement
	public abstract String getSessionStartTimestamp();

	@XmlElement
	public abstract String getSessionLastAccessTimestamp();

	@XmlElement(nillable=true)
	public abstract String getCurrentTimestamp();

	@XmlElement(nillable=true)
	public abstract TransactionId getTransactionId();

	@XmlElement(nillable=true)
	public abstract String getUniversalID();

	@XmlElement
	@Deprecated
	public final String getAuthFailedMessage(){
		// A return code of 1 yields null, and any other code repeats getMessage. For example, code
		// 0 with message "denied" gives "denied", while code 1 with the same message gives null.
		if (getReturnCode() == 1){
			return null;
		}
		return this.getMessage();
	}

	@XmlElement(nillable=true)
	@Deprecated
	public final List<String> getAdditionalHeaders(){
		// Always null, and SSOResultsGson does not write this value at all.
		return null;
	}

	@XmlElement(nillable=true)
	public abstract String getSsoToken();

	@XmlElement(nillable=true)
	public abstract String getSsoTokenName();

	@XmlElement
	public abstract int getSessionIdleTTL();

	@XmlElement
	public abstract int getSessionMaxTTL();

	@XmlElement(nillable=true)
	public abstract int getMaxSessionTimeout();

	/**
	 * Read from the server side only; SSOResultsGson writes it but does not read it back.
	 */
	@XmlElement
	public abstract SSOResultsDebugInfo getDebugInfo();

	@XmlElement(nillable=true)
	public abstract int getIdleSessionTimeout();

	/**
	 * The place to put the results of the commands.
	 */
	@XmlTransient
	public abstract Object getResults();

	@XmlElement(nillable=true)
	public abstract String getMessage();

	/**
	 * JAXB converts this value through the named adapter rather than binding MultiValuedProperties
	 * as it is.
	 */
	@XmlJavaTypeAdapter(value=MultiValuedPropertiesJAXBAdapter.class)
	@XmlElement
	public abstract MultiValuedProperties getAttributes();

}
