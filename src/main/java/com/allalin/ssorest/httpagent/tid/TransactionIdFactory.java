package com.allalin.ssorest.httpagent.tid;

import javax.xml.bind.annotation.adapters.XmlAdapter;
import com.allalin.ssorest.httpagent.logging.annotations.AgentLogCategoryDefinitions.LogCategoryAgentMarkerSub;
import com.allalin.ssorest.httpagent.logging.annotations.LogCategory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.reflections.Reflections;
import org.reflections.util.ClasspathHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton factory class for creating TransactionId instances.
 * <p/>
 * A TransactionIdProvider is a class that implements the ITransactionIdProvider interface, is
 * annotated with the TransactionIdProvider annotation, and which does
 * not have any required dependencies in its constructor.
 * <p/>
 * If no annotated provider is marked as default, the class name of the default provider
 * is taken from the system property "com.allalin.ssorest.tid.provider", then from a
 * JNDI entry of the same name, and otherwise, or when that class cannot be instantiated,
 * DefaultTransactionIdProvider is used.
 */
@LogCategory(LogCategoryAgentMarkerSub.CATEGORY_AGENT_MARKER_INIT)
public final class TransactionIdFactory {
	
	/**
	 * Unmarshal reads the value through the default provider.
	 */
	public static class Adapter extends XmlAdapter<String, TransactionId> {

		@Override
		public TransactionId unmarshal(String v) throws Exception {
			return TransactionIdFactory.fromString(v);
		}

		@Override
		public String marshal(TransactionId v) throws Exception {
			return v.getValue();
		}
		
	}
	
	public static final String TRANSACTIONID_PROVIDER_CLASSNAME_PROPERTY = "com.allalin.ssorest.tid.provider";
	
	public static final String TRANSACTIONID_LOGVAR = "transactionId";

    /**
     * Holds no state; every method is static, so this instance only serves getFactory.
     */
    private static TransactionIdFactory factory = new TransactionIdFactory();

    private static ITransactionIdProvider defaultProvider = null;
    
    /**
     * Filled only during class initialization, so later reads need no locking.
     */
    private static Map<String, ITransactionIdProvider> providerMap = new HashMap<>();
    
    static {
    	// Runs after the field initializers above; placed before them, providerMap would be null
    	// here and '= null' would reset the chosen provider.
    	initialize();
    	// The property and JNDI fallback applies only when no annotated provider is marked
    	// default.
    	if (defaultProvider == null) {
    		initializeDefaultProvider();
    	}
    }

    /**
     * Return the factory instance
     * 
     * @return
     */
    public static TransactionIdFactory getFactory() {
        return factory;
    }

    /**
     * Return the default provider, if found otherwise null
     * 
     * @return
     */
    public static ITransactionIdProvider getProvider() {
    	return defaultProvider;
    }

    public static TransactionId getTransactionId() {
    	return defaultProvider.getTransactionId();
    }

    public static TransactionId fromString(String txidStr) {
    	return defaultProvider.fromString(txidStr);
    }

    /**
     * Return a registered provider by name
     * 
     * @param name
     * @return
     */
    public static ITransactionIdProvider getProvider(String name) {
    	// Returns null for a name no provider registered.
    	return providerMap.get(name);
    }
    
	/**
	 * Any NamingException, such as no JNDI environment, yields null; other bound objects are
	 * returned via toString.
	 */
	private static String lookup(String name) {
		try {
			Context ctx = new InitialContext();
			Object lookup = ctx.lookup(name);
			return lookup == null ? null : lookup.toString();
		} catch (NamingException ne) {
			return null;
		}
	}

    private TransactionIdFactory() {
    }

    @SuppressWarnings("unchecked")
	private static void initialize() {
        Logger logger = LoggerFactory.getLogger(TransactionIdFactory.class);
        
		// Scans the URLs of URLClassLoaders and, for the application class loader of Java 9+,
		// the class path.
		Reflections reflections = new Reflections(ClasspathHelper.forClassLoader(), ClasspathHelper.forJavaClassPath());
		Set<Class<?>> transactionIdProviders = reflections.getTypesAnnotatedWith(TransactionIdProvider.class);
		if (transactionIdProviders != null) {
			logger.debug("Found {} transactionIdProvider{}", transactionIdProviders.size(), transactionIdProviders.size() !=1 ? "s" : "");
			for (Class<?> transactionIdProviderClass : transactionIdProviders) {
				if (!ITransactionIdProvider.class.isAssignableFrom(transactionIdProviderClass)) {
					// Thrown out of the static initializer, this becomes
					// ExceptionInInitializerError and leaves the class unusable.
					throw new IllegalStateException("Class " + transactionIdProviderClass.getName() + " does not implement " + ITransactionIdProvider.class.getName());
				}
				TransactionIdProvider providerAnnotation = transactionIdProviderClass.getAnnotation(TransactionIdProvider.class);
				ITransactionIdProvider provider = null;
				try {
					// Needs an accessible no-argument constructor; a failing class is logged and
					// skipped, not fatal.
					provider = (ITransactionIdProvider) transactionIdProviderClass.newInstance();
				} catch (InstantiationException | IllegalAccessException ie) {
					logger.error("Exception encountered instantiating TransactionIdProvider", ie);
					continue;
				}
				// When two providers share a name, the later one in iteration order replaces the
				// earlier.
				providerMap.put(providerAnnotation.name(), provider);
				logger.debug("Found TransactionIdProvider {} = {}", providerAnnotation.name(), transactionIdProviderClass.getName());
				if (providerAnnotation.defaultProvider()) {
					// Only the first default seen is kept; later ones stay registered by name.
					if (defaultProvider == null) {
						defaultProvider = provider;
						logger.debug("Assigning default TransactionIdProvider {}", transactionIdProviderClass.getName());
					} else {
						logger.warn("Default provider already assigned, skipping {}", transactionIdProviderClass.getName());
					}
				}
			}
		}
    }

    @SuppressWarnings("unchecked")
	private static void initializeDefaultProvider() {
    	Logger logger = LoggerFactory.getLogger(TransactionIdFactory.class);
    	// Precedence: system property, then JNDI entry, then DefaultTransactionIdProvider.
    	String type = System.getProperty(TransactionIdFactory.TRANSACTIONID_PROVIDER_CLASSNAME_PROPERTY);
    	if (type == null) {
    		type = lookup(TransactionIdFactory.TRANSACTIONID_PROVIDER_CLASSNAME_PROPERTY);
    	}
    	if (type == null) {
    		type = DefaultTransactionIdProvider.class.getName();
    	}
    	try {
    		// The class must be visible to this class's own loader.
    		Class<?> clazz = TransactionIdFactory.class.getClassLoader().loadClass(type);
    		if (clazz == null) {
    			throw new IllegalStateException("No class found " + type);
    		}
    		if (!ITransactionIdProvider.class.isAssignableFrom(clazz)) {
    			throw new IllegalStateException("Class " + type + " does not implement " + ITransactionIdProvider.class.getName());
    		}
    		Class<ITransactionIdProvider> providerClass = (Class<ITransactionIdProvider>)clazz;
    		defaultProvider = providerClass.newInstance();
    		logger.debug("Instantiated default TransactionIdProvider {}", providerClass.getName());
    	} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalStateException e) {
			// Failure is logged and the built-in provider takes its place.
			logger.error("Exception encountered instantiating default TransactionIdProvider", e);
			defaultProvider = new DefaultTransactionIdProvider();
    	}
    }
}
