/*
 * Holds the gateway metadata that goes with a response: a numeric state, optional payload, message
 * and handshake strings, flags for base64 encoding and debug mode, and a protocol version that
 * defaults to 2.0. Lombok generates the getters, setters, equals, hashCode, toString and a private
 * no-argument constructor, so code outside the class gets instances through the create factories.
 * Each chaining method calls the matching setter and returns the same object, so calls can be
 * strung together, as in create(STATE_SIGNATURE_REQUIRED).message(m).v3(). With field access, JAXB
 * binds the package-private fields directly under the gatewayMetadata namespace.
 */
package com.allalin.ssorest.api.json.gateway;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;

@SuppressWarnings("ClassNamingConvention")
@XmlRootElement( name = "metadata", namespace = "http://www.allalin.com/xsd/ssorest/gatewayMetadata.xsd" )
@XmlType( namespace = "http://www.allalin.com/xsd/ssorest/gatewayMetadata.xsd" )
@XmlAccessorType( XmlAccessType.FIELD )
@Data
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class JSonGatewayMetadata
	implements Serializable
{

	/**
	 * Values for state; 0 is what a new instance holds when no state is given.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_SIGNATURE_REQUIRED = 100;
	public static final int STATE_LOCAL_CONTENT_NEEDED = 200;

	/** JSonGateway Version 2.0 */
	public static final float VERSION_V2 = 2.0f;

	/** JSonGateway Version 3.0 */
	public static final float VERSION_V3 = 3.0f;

	/**
	 * Gives state 0, null strings, both flags false and version 2.0.
	 */
	public static final JSonGatewayMetadata create()
	{
		return new JSonGatewayMetadata();
	}

	public static final JSonGatewayMetadata create( int state )
	{
		JSonGatewayMetadata md = new JSonGatewayMetadata();
		md.setState( state );
		return md;
	}

	public static final JSonGatewayMetadata create( String msg )
	{
		JSonGatewayMetadata md = new JSonGatewayMetadata();
		md.setMessage( msg );
		return md;
	}

	public static final JSonGatewayMetadata create( int state, String msg )
	{
		JSonGatewayMetadata md = new JSonGatewayMetadata();
		md.setState( state );
		md.setMessage( msg );
		return md;
	}

	private static final long serialVersionUID = -2671104795712705018L;

	/**
	 * These defaults apply to every factory; the factories that take arguments override only state
	 * and message.
	 */
	int state = STATE_NORMAL;
	String payload = null;
	String message = null;
	boolean base64encoded = false;
	boolean debugMode = false;
	String handshake = null;
	float version = VERSION_V2;

	public JSonGatewayMetadata base64encoded() {
		setBase64encoded( true );
		return this;
	}

	public JSonGatewayMetadata debugMode() {
		setDebugMode( true );
		return this;
	}

	public JSonGatewayMetadata handshake( String handshake ) {
		setHandshake( handshake );
		return this;
	}

	public JSonGatewayMetadata message( String msg ) {
		setMessage( msg );
		return this;
	}

	public JSonGatewayMetadata payload( String msg ) {
		setPayload( msg );
		return this;
	}

	public JSonGatewayMetadata state( int state ) {
		setState( state );
		return this;
	}

	public JSonGatewayMetadata version( float version ) {
		setVersion( version );
		return this;
	}

	/**
	 * Shorthands for version(VERSION_V2) and version(VERSION_V3).
	 */
	public JSonGatewayMetadata v2() {
		setVersion( VERSION_V2 );
		return this;
	}

	public JSonGatewayMetadata v3() {
		setVersion( VERSION_V3 );
		return this;
	}
}
