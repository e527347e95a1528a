/*
 * Holds a session's timing data (start and last-access timestamps, maximum and idle timeouts, idle
 * and maximum time-to-live, and optional debug info) as a serializable JAXB bean with Lombok
 * accessors. It can be filled from an SSOResults through the copying constructor or left empty by
 * the no-argument constructor. Timestamps are kept as strings.
 */
package com.allalin.ssorest.api.json.results;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@XmlRootElement(name = "sessionTimers", namespace = "http://www.allalin.com/xsd/ssorest/sessionTimers.xsd")
@XmlType(namespace="http://www.allalin.com/xsd/ssorest/sessionTimers.xsd")
@XmlAccessorType(XmlAccessType.NONE)
@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public final class SessionTimers implements Serializable {
    private static final long serialVersionUID = -2049067153063438361L;
    
    @XmlElement(nillable=true)
    String sessionStartTimestamp = null;
    
    @XmlElement(nillable=true)
    String sessionLastAccessTimestamp = null;
    
    /**
     * All four numeric timers default to -1, which marks a value that was never set.
     */
    @XmlElement(nillable=true)
    int maxTimeout = -1;
    
    @XmlElement(nillable=true)
    int idleTimeout = -1;
    
    @XmlElement(nillable=true)
    int idleTTL = -1;
    
    @XmlElement(nillable=true)
    int maxTTL = -1;
    
    @XmlElement(nillable=true)
    SSOResultsDebugInfo debugInfo = null;
    
    /**
     * Copies each timer from the given results; a null argument leaves every field at its default
     * (null timestamps and -1 timers).
     */
    public SessionTimers(SSOResults results) {
        if (results != null) {
            this.sessionStartTimestamp = results.getSessionStartTimestamp();
            this.sessionLastAccessTimestamp = results.getSessionLastAccessTimestamp();
            this.maxTimeout = results.getMaxSessionTimeout();
            this.idleTimeout = results.getIdleSessionTimeout();
            this.idleTTL = results.getSessionIdleTTL();
            this.maxTTL = results.getSessionMaxTTL();
            // The debug info object is assigned as it is, so this bean and the source results
            // refer to the same instance.
            this.debugInfo = results.getDebugInfo();
        }
    }
    
}
