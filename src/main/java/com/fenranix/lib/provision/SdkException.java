/*
 * Checked exception that PlatformApi's request builders catch, log and then carry on past.
 */
package com.fenranix.lib.provision;

@SuppressWarnings("serial")
public class SdkException extends Exception {

}
