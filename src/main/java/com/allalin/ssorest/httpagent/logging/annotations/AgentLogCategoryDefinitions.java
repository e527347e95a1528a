/*
 * Pairs each log category name with an SLF4J Marker built from that same string, in two nested
 * classes tagged LogCategoryDefiner. The top-level "Gateway" category sits in one class, and the
 * slash-separated subcategories sit in the other. Each String tagged LogCategoryDefinition is
 * followed by a Marker field initialized from it through MarkerFactory.getMarker. MarkerFactory
 * does not link markers by the slash, so the hierarchy exists only in the names. Asking the
 * default factory for the same name elsewhere returns the marker held here.
 */
package com.allalin.ssorest.httpagent.logging.annotations;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * An organizing class to hold nested classes that hold SSOREST HTTP Agent log
 * category definitions.
 *
 */
public class AgentLogCategoryDefinitions
{

    /**
     * Reading one of the compile-time String constants is inlined and does not initialize this
     * class; reading MARKER does, and that is when getMarker runs.
     */
    @LogCategoryDefiner
    public static class LogCategoryAgentMarker
    {

        /**
         * Fields tagged LogCategoryDefinition are the category names; the Marker fields beside
         * them carry no tag.
         */
        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER = "Gateway";
        /**
         * The marker is built from the constant, so the marker name in log output equals the
         * category string.
         */
        public static final Marker MARKER = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER);

    }

    /**
     * Every subcategory name here starts with "Gateway/", the name of the top-level category
     * above.
     */
    @LogCategoryDefiner
    public static class LogCategoryAgentMarkerSub
    {

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_DEFAULT = "Gateway/Default";
        public static final Marker MARKER_DEFAULT = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_DEFAULT);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_GENERAL = "Gateway/General";
        public static final Marker MARKER_GENERAL = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_GENERAL);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_INIT = "Gateway/Init";
        public static final Marker MARKER_INIT = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_INIT);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_CONFIG = "Gateway/Config";
        public static final Marker MARKER_CONFIG = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_CONFIG);

        /**
         * This pair drops the CATEGORY_AGENT_MARKER_ prefix its neighbours use, so search for
         * MARKER_FILTER when looking for it.
         */
        @LogCategoryDefinition
        public static final String CATEGORY_GATEWAY_FILTER = "Gateway/Filter";
        public static final Marker MARKER_FILTER = MarkerFactory.getMarker(CATEGORY_GATEWAY_FILTER);

        /**
         * The logged category text is "Protected", while the constant and marker names say
         * PROTECTION; logs show only the string.
         */
        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_PROTECTION = "Gateway/Protected";
        public static final Marker MARKER_PROTECTION = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_PROTECTION);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_SESSION = "Gateway/Session";
        public static final Marker MARKER_SESSION = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_SESSION);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_AUTH = "Gateway/Auth";
        public static final Marker MARKER_AUTH = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_AUTH);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_AZ = "Gateway/AZ";
        public static final Marker MARKER_AZ = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_AZ);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_AGENTAPI = "Gateway/AgentAPI";
        public static final Marker MARKER_AGENTAPI = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_AGENTAPI);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_IDM = "Gateway/IDM";
        public static final Marker MARKER_IDM = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_IDM);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_LIFECYCLE = "Gateway/LifeCycle";
        public static final Marker MARKER_LIFECYCLE = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_LIFECYCLE);

        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_REQUEST = "Gateway/Request";
        public static final Marker MARKER_REQUEST = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_REQUEST);

        /**
         * A new category follows the same pattern: a String tagged LogCategoryDefinition, then a
         * Marker obtained from that same String.
         */
        @LogCategoryDefinition
        public static final String CATEGORY_AGENT_MARKER_REST = "Gateway/Rest";
        public static final Marker MARKER_REST = MarkerFactory.getMarker(CATEGORY_AGENT_MARKER_REST);
    }
}
