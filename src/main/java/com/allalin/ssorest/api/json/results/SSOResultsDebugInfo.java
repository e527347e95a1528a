/*
 * Holds the server name, thread name and processing time reported with an SSO result. It can be
 * built empty and filled through the setters, or built in one step. JAXB binds only the three
 * annotated getters, because access is NONE.
 */
package com.allalin.ssorest.api.json.results;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.io.Serializable;

@XmlRootElement(
		namespace="http://vendor.example/xsd/ssorest/ssoResults.xsd", 
		name="ssoResultsDebugInfo")
@XmlType(namespace="http://vendor.example/xsd/ssorest/ssoResults.xsd")
@XmlAccessorType(XmlAccessType.NONE)
public class SSOResultsDebugInfo implements Serializable {
	private static final long serialVersionUID = -3633362039029056622L;

	// Data
    String serverName = null;		// name of server that generated this report
    String threadName = null;		// name of thread that handled this request
    /**
     * Defaults to 0 until set; this class attaches no unit to it.
     */
    long processingTime = 0L;       // processing time
    
    /**
     * Leaves both names null and the time at 0. JAXB needs a no-argument constructor to create
     * instances.
     */
    public SSOResultsDebugInfo(){
    }
    
    /**
     * Stores the three values exactly as passed; null names are kept as null.
     */
    public SSOResultsDebugInfo(String serverName, String threadName, long processingTime){
    	this.serverName = serverName;
    	this.threadName = threadName;
    	this.processingTime = processingTime;
    }

    @XmlElement(nillable=true)
    public String getServerName() {
		return serverName;
	}

    @XmlElement(nillable=true)
	public String getThreadName() {
		return threadName;
	}

	@XmlElement
	public long getProcessingTime() {
		return processingTime;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}


	public void setProcessingTime(long processingTime) {
		this.processingTime = processingTime;
	}

}
