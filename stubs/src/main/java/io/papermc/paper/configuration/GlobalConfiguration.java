/* Stand-in for the Paper 1.21 server API: only the members Redline calls. Not the real server. */
package io.papermc.paper.configuration;

/** Empty: Redline only looks for this class to tell Paper from Spigot. */
public class GlobalConfiguration {
}
