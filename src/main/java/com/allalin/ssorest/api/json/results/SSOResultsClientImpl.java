/*
 * Mutable client-side SSO result. SSOResultsGson.deserialize builds one of these and fills it
 * through the setters, and callers read it back through the SSOResults getters. Every field is
 * XmlTransient and access is NONE, so JAXB does not bind the fields themselves. The setters store
 * values without any checks. toString gives a compact log line, and getResults always returns
 * null.
 */
package com.allalin.ssorest.api.json.results;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import com.allalin.ssorest.common.collections.MultiValuedProperties;
import com.allalin.ssorest.httpagent.tid.TransactionId;

@XmlRootElement(
		namespace="http://vendor.example/xsd/ssorest/ssoResults.xsd", 
		name="ssoResults")
@XmlType(namespace="http://vendor.example/xsd/ssorest/ssoResults.xsd")
@XmlAccessorType(XmlAccessType.NONE)
public class SSOResultsClientImpl extends SSOResults {

	private static final long serialVersionUID = 4092014481315868811L;

	/**
	 * SSOResults.getAuthFailedMessage compares this value with 1. It stays 0 when the JSON has no
	 * returnCode key.
	 */
	@XmlTransient
	int returnCode;

	/**
	 * The explicit 0 equals the default an int field would get anyway; it remains 0 when "reason"
	 * is absent from the JSON.
	 */
	@XmlTransient
	int reason = 0;

	@XmlTransient
	String sessionId;

	@XmlTransient
	String sessionData;

	@XmlTransient
	String responseRedirectURL;

	@XmlTransient
	String userDN;

	@XmlTransient
	String userName;

	@XmlTransient
	String clientIP;

	@XmlTransient
	String sessionStartTimestamp;

	/**
	 * SSOResultsGson.deserialize never sets this field, so after reading JSON it stays null unless
	 * a caller sets it.
	 */
	@XmlTransient
	String sessionLastAccessTimestamp;

	@XmlTransient
	String currentTimestamp;

	/**
	 * Filled from a JSON string wrapped in a DefaultTransactionId. On output, only its getValue()
	 * string is written.
	 */
	@XmlTransient
	TransactionId transactionId;

	@XmlTransient
	String universalID;

	@XmlTransient
	String message;

	/**
	 * When present, this is read by MultiValuedPropertiesGSon from a nested JSON object.
	 */
	@XmlTransient
	MultiValuedProperties attributes;

	@XmlTransient
	String ssoToken;

	/**
	 * The only reference field that toString leaves out.
	 */
	@XmlTransient
	String ssoTokenName;

	/**
	 * This and the other int fields default to 0 when the matching key is missing, so 0 cannot be
	 * told apart from absent.
	 */
	@XmlTransient
	int sessionIdleTTL;

	@XmlTransient
	int sessionMaxTTL;

	@XmlTransient
	int maxSessionTimeout;

	/**
	 * deserialize never reads this field, so on a client built from JSON it stays null.
	 */
	@XmlTransient
	SSOResultsDebugInfo debugInfo;

	@XmlTransient
	int idleSessionTimeout;

	@Override
	public Object getResults() {
		// Always returns null for this type.
		return null; // not used by the Client
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Starts with rc and reason, which are always printed. Each reference field is added only
		// when it is non-null, followed by ", ". For example, rc 1, reason 0, sessionId "abc", all
		// else null and ints 0 gives "SSOResultsClientImpl [rc=1, reason=0, sid=abc,
		// sessionIdleTTL=0, sessionMaxTTL=0, maxSessionTimeout=0, idleSessionTimeout=0]".
		final StringBuilder builder = new StringBuilder();
		builder.append("SSOResultsClientImpl [rc=");
		builder.append(returnCode);
		builder.append(", ");
		builder.append("reason=");
		builder.append(reason);
		builder.append(", ");
		if (sessionId != null) {
			builder.append("sid=");
			builder.append(sessionId);
			builder.append(", ");
		}
		if (sessionData != null) {
			builder.append("sessionData=");
			builder.append(sessionData);
			builder.append(", ");
		}
		if (responseRedirectURL != null) {
			builder.append("responseRedirectURL=");
			builder.append(responseRedirectURL);
			builder.append(", ");
		}
		if (this.userDN != null) {
			builder.append("userDN=");
			builder.append(userDN);
			builder.append(", ");
		}
		if (userName != null) {
			builder.append("userName=");
			builder.append(userName);
			builder.append(", ");
		}
		if (clientIP != null) {
			builder.append("clientIP=");
			builder.append(clientIP);
			builder.append(", ");
		}
		if (sessionStartTimestamp != null) {
			builder.append("sessionStartTimestamp=");
			builder.append(sessionStartTimestamp);
			builder.append(", ");
		}
		if (sessionLastAccessTimestamp != null) {
			builder.append("sessionLastAccessTimestamp=");
			builder.append(sessionLastAccessTimestamp);
			builder.append(", ");
		}
		if (currentTimestamp != null) {
			builder.append("currentTimestamp=");
			builder.append(currentTimestamp);
			builder.append(", ");
		}
		if (transactionId != null) {
			builder.append("tid=");
			builder.append(transactionId);
			builder.append(", ");
		}
		if (universalID != null) {
			builder.append("universalID=");
			builder.append(universalID);
			builder.append(", ");
		}
		if (message != null) {
			builder.append("message=");
			builder.append(message);
			builder.append(", ");
		}
		if (attributes != null) {
			builder.append("attributes=");
			builder.append(attributes);
			builder.append(", ");
		}
		if (ssoToken != null) {
			builder.append("ssoToken=");
			builder.append(ssoToken);
			builder.append(", ");
		}
		builder.append("sessionIdleTTL=");
		builder.append(sessionIdleTTL);
		builder.append(", sessionMaxTTL=");
		builder.append(sessionMaxTTL);
		builder.append(", maxSessionTimeout=");
		builder.append(maxSessionTimeout);
		// This separator lets the optional debugInfo entry and idleSessionTimeout follow in turn,
		// so no comma is left before the closing bracket.
		builder.append(", ");
		if (debugInfo != null) {
			builder.append("debugInfo=");
			// Appended through SSOResultsDebugInfo's toString, which that class does not override.
			builder.append(debugInfo);
			builder.append(", ");
		}
		builder.append("idleSessionTimeout=");
		builder.append(idleSessionTimeout);
		builder.append("]");
		return builder.toString();
	}


	@Override
	public int getReturnCode() {
		return returnCode;
	}

	/**
	 * The setters copy their argument as given, with no range or null checks; deserialize calls
	 * them only for keys present in the JSON.
	 */
	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	@Override
	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String getSessionData() {
		return sessionData;
	}

	public void setSessionData(String sessionData) {
		this.sessionData = sessionData;
	}

	@Override
	public String getResponseRedirectURL() {
		return responseRedirectURL;
	}

	public void setResponseRedirectURL(String responseRedirectURL) {
		this.responseRedirectURL = responseRedirectURL;
	}

	@Override
	public String getUserDN() {
		return userDN;
	}

	public void setUserDN(String userDN) {
		this.userDN = userDN;
	}


	@Override
	public String getUserName() {
		return userName;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}


	@Override
	public String getClientIP() {
		return clientIP;
	}


	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}


	@Override
	public String getSessionStartTimestamp() {
		return sessionStartTimestamp;
	}


	public void setSessionStartTimestamp(String sessionStartTimestamp) {
		this.sessionStartTimestamp = sessionStartTimestamp;
	}


	@Override
	public String getSessionLastAccessTimestamp() {
		return sessionLastAccessTimestamp;
	}


	public void setSessionLastAccessTimestamp(String sessionLastAccessTimestamp) {
		this.sessionLastAccessTimestamp = sessionLastAccessTimestamp;
	}


	@Override
	public String getCurrentTimestamp() {
		return currentTimestamp;
	}


	public void setCurrentTimestamp(String currentTimestamp) {
		this.currentTimestamp = currentTimestamp;
	}


	@Override
	public TransactionId getTransactionId() {
		return transactionId;
	}


	public void setTransactionId(TransactionId transactionId) {
		this.transactionId = transactionId;
	}


	@Override
	public String getUniversalID() {
		return universalID;
	}


	public void setUniversalID(String universalID) {
		this.universalID = universalID;
	}


	@Override
	public String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	@Override
	public MultiValuedProperties getAttributes() {
		return attributes;
	}


	public void setAttributes(MultiValuedProperties attributes) {
		this.attributes = attributes;
	}


	@Override
	public String getSsoToken() {
		return ssoToken;
	}


	public void setSsoToken(String ssoToken) {
		this.ssoToken = ssoToken;
	}


	@Override
	public String getSsoTokenName() {
		return ssoTokenName;
	}


	public void setSsoTokenName(String ssoTokenName) {
		this.ssoTokenName = ssoTokenName;
	}


	@Override
	public int getSessionIdleTTL() {
		return sessionIdleTTL;
	}


	public void setSessionIdleTTL(int sessionIdleTTL) {
		this.sessionIdleTTL = sessionIdleTTL;
	}


	@Override
	public int getSessionMaxTTL() {
		return sessionMaxTTL;
	}


	public void setSessionMaxTTL(int sessionMaxTTL) {
		this.sessionMaxTTL = sessionMaxTTL;
	}


	@Override
	public int getMaxSessionTimeout() {
		return maxSessionTimeout;
	}


	public void setMaxSessionTimeout(int maxSessionTimeout) {
		this.maxSessionTimeout = maxSessionTimeout;
	}


	@Override
	public SSOResultsDebugInfo getDebugInfo() {
		return debugInfo;
	}


	public void setDebugInfo(SSOResultsDebugInfo debugInfo) {
		this.debugInfo = debugInfo;
	}


	@Override
	public int getIdleSessionTimeout() {
		return idleSessionTimeout;
	}


	public void setIdleSessionTimeout(int idleSessionTimeout) {
		this.idleSessionTimeout = idleSessionTimeout;
	}


}
