/*
 * Declares an empty internal class with no members or behavior.
 */
package com.solritra.trading.widget

internal class AlertExternalSyntheticBackport0 {
}
