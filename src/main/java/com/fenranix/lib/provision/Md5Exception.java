/*
 * Checked exception that PlatformApi.signParams catches from BaseMethod.md5.
 */
package com.fenranix.lib.provision;

@SuppressWarnings("serial")
public class Md5Exception extends Exception {

}
