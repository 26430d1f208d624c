/*
 * Empty interface with no members for implementers to supply.
 */
package app.system.api;

public interface Placeholder {}
