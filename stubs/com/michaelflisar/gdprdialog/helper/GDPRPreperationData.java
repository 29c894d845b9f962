/*
 * Part of the replacement of the GDPR consent dialog library: what a check found out before asking.
 * The replacement makes no location check, so it holds nothing.
 */
package com.michaelflisar.gdprdialog.helper;

public class GDPRPreperationData {
}
