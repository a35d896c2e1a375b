package com.calsavex.ads.request;

/**
 * OpenRTB user.gender: the constant names are the wire values (male, female, other).
 */
public enum Gender {
    M, F, O
}
