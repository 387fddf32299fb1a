/*
 * Stand-in for the virus-scan SDK (com.scan.sdk), whose cloud service cannot be had: a local
 * scanner written for this project. See README.md.
 */
package com.scan.sdk.data;

/** The verdict on one app: no signature matched, a low-score match, or a high-score match. */
public enum LegitState {
    LEGIT, RISKY, MALICIOUS
}
