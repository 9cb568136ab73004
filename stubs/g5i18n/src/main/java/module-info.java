/**
 * Stand-in for the localization module: an interface marked Localizable gets its texts from DefaultString.
 */
module com.e1c.g5i18n {
	exports com.e1c.g5.i18n;
}
