/* Stand-in (web platform): a plug-in's web controller, registered with the platform's dispatcher. */
package com.elvevik.api.servlet;

import org.pf4j.ExtensionPoint;

public interface PluginController extends ExtensionPoint {
}
