/*
 * Declares the log category name "Framework/Messages" as an annotated constant, so the logging
 * annotations can discover it.
 */
package com.allalin.ssorest.api;

import com.allalin.ssorest.httpagent.logging.annotations.LogCategoryDefiner;
import com.allalin.ssorest.httpagent.logging.annotations.LogCategoryDefinition;

@LogCategoryDefiner
public class MessagesMarker
{
	/* categories*/
	@LogCategoryDefinition
	static public final String CATEGORY_FRAMEWORK_MARKER_MESSAGES = "Framework/Messages";
}
