/*
 * Lets JAXB bind a MultiValuedProperties as a flat list of entry elements, each holding a key
 * attribute and a text value. marshal writes one entry for each value of each key, so a key with
 * three values becomes three entries that share the key. unmarshal adds every entry back under its
 * key through MultiValuedProperties.add.
 */
package com.allalin.ssorest.api;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import com.allalin.ssorest.common.collections.MultiValuedProperties;

import java.util.ArrayList;
import java.util.List;

public class MultiValuedPropertiesJAXBAdapter
	extends XmlAdapter<MultiValuedPropertiesJAXBAdapter.JAXBType, MultiValuedProperties>
{

    /**
     * The XML form, a list in which the same key may occur any number of times.
     */
    public static class JAXBType
		{
  public static class MVPTypeEntry
  {
			// XML binding creates entries through this constructor.
			public MVPTypeEntry() {
			}

			public MVPTypeEntry( String key, String value ) {
  this.key = key;
  this.value = value;
			}

  @XmlAttribute
			String key = null;

  @XmlValue
			String value = null;
		}

  @XmlElement( name = "entry" )
		List<MVPTypeEntry> entries = new ArrayList<>();

		/**
		 * Appends at the end of the list, so entries keep the order of the add calls.
		 */
		public boolean add( String key, String value ) {
			return entries.add( new MVPTypeEntry( key, value ) );
		}
	}

	/**
	 * Default Constructor
	 */
	public MultiValuedPropertiesJAXBAdapter() {

	}

	@Override
	public MultiValuedProperties unmarshal( JAXBType type )
		throws Exception
	{
		// A null element gives a null map, not an empty one.
		if( type == null )
			return null;

		MultiValuedProperties props = new MultiValuedProperties();

		type.entries.forEach( ( entry ) -> {
			props.add( entry.key, entry.value );
		} );

		return props;
	}

	@Override
	public JAXBType marshal( MultiValuedProperties mvp )
		throws Exception
	{
		if( mvp == null )
			return null;

		JAXBType type = new JAXBType();

		mvp.forEach( ( String key, List<String> values ) -> {
			// A key mapped to a null list writes no entries, so that key is absent after a round
			// trip.
			if( values != null ) {
				values.forEach( ( value ) -> {
					type.add( key, value );
				} );
			}
		} );

		return type;
	}

}
