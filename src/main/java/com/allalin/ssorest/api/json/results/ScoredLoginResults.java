/*
 * Holds the outcome of a scored login: a return code, a reason, a session token and its name, a
 * message, a string-to-string advice map, score results text and a transaction id. JAXB binds only
 * the annotated fields to XML, because the access type is NONE, and Lombok generates the
 * accessors, equals and hashCode. Advice lives in memory as a map. The nested adapter writes it to
 * XML as a list of key/value elements and reads that list back into a map. addAdvice creates the
 * map on first use.
 */
package com.allalin.ssorest.api.json.results;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import com.allalin.ssorest.httpagent.tid.TransactionId;
import com.allalin.ssorest.httpagent.tid.TransactionIdFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

@XmlRootElement(name = "scoredLoginResults", namespace = "http://www.allalin.com/xsd/ssorest/scoredLoginResults.xsd")
@XmlType(namespace="http://www.allalin.com/xsd/ssorest/scoredLoginResults.xsd")
@XmlAccessorType(XmlAccessType.NONE)
@Data
@EqualsAndHashCode
public class ScoredLoginResults implements Serializable {
    /**
     * A fixed value, so Java serialization does not derive one from the shape of the class.
     */
    private static final long serialVersionUID = -2439911305097027712L;
    
    // Advice keys
    public static final String ADVICE_AUTHENTICATE = "auth";
    public static final String ADVICE_PWD_EXPIRATION_DAYS = "expires";
    public static final String ADVICE_REDIRECT = "redirect";
    public static final String ADVICE_SCORE = "score";
    public static final String ADVICE_SCOREBAND = "band";
    
    /**
     * Starts at -1, so a result that never had a code assigned carries -1 rather than 0.
     */
    @XmlElement(nillable=true)
    int returnCode = -1;
    
    @XmlElement(nillable=true)
    int reason = 0;
    
    @XmlElement(nillable=true)
    String sessionToken;
    
    @XmlElement(nillable=true)
    String sessionTokenName;
    
    @XmlElement(nillable=true)
    String message;               // additional information, if needed
    
    /**
     * Stays null until addAdvice or a setter fills it, so readers of getAdvice must allow for
     * null.
     */
    @XmlElement(nillable=true)
    @XmlJavaTypeAdapter(AdviceAdapter.class)
    Map<String,String> advice;
    
    /**
     * Held as plain text. ScoredLoginResultsGson parses it as JSON when writing, so it must hold
     * valid JSON whenever that serializer is used.
     */
    @XmlElement(nillable=true)
    String scoreResults;
    
    @XmlElement(nillable=true)
    @XmlJavaTypeAdapter(TransactionIdFactory.Adapter.class)
    TransactionId transactionId;
        
    // Convenience methods for dealing with advice
    public String addAdvice(String name, String value) {
    	// The map is created lazily, so a result with no advice keeps a null map.
    	if (this.advice == null) {
    		this.advice = new HashMap<>();
    	}
    	// Returns the value previously stored under this name, or null. A repeated name replaces
    	// the earlier value.
    	return this.advice.put(name, value);
    }
    
    static class AdviceAdapter extends XmlAdapter<AdviceAdapter.AdviceType, Map<String, String>> {
        @XmlType(namespace = "http://www.allalin.com/xsd/ssorest/scoredLoginResults.xsd")
        static class AdviceType {
            
            /**
             * The key is written as an attribute and the value as element text, so key "score"
             * with value "720" becomes <advice key="score">720</advice>.
             */
            static class AdviceAdapterEntry {
                // XML binding creates entries through this constructor.
                AdviceAdapterEntry() {
                }

                public AdviceAdapterEntry(String key, String value) {
                    this.key = key;
                    this.value = value;
                }

                @XmlAttribute
                String key = null;

                @XmlValue
                String value = null;
            }
            
            @XmlElement(name = "advice")
            public List<AdviceAdapterEntry> advice = new ArrayList<>();
            
            public boolean add(String key, String value) {
                return advice.add(new AdviceAdapterEntry(key, value));
            }
        }

        @Override
        public Map<String, String> unmarshal(AdviceType type) throws Exception {
            // An empty list yields an empty map, never null. If a key appears twice, the later
            // entry wins.
            HashMap<String, String> results = new HashMap<>();
            
            type.advice.forEach(e -> {
                results.put(e.key, e.value);
            });
            
            return results;
        }

        @Override
        public AdviceType marshal(Map<String, String> value) throws Exception {
            AdviceType type = new AdviceType();
            
            // A null map marshals to an AdviceType with an empty list.
            if (value != null) {
                value.forEach((k, v) -> type.add(k, v));
            }

            return type;
        }
    }

}
