/*
 * Declares an empty public class; its only member is Java's implicit no-argument constructor.
 */
package com.calsavex.ads.request;

public class ORTBConst {
}
