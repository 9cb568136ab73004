/**
 * Stand-in for the nullness annotations module: Nonnull and Nullable.
 */
module com.e1c.annotations {
	exports com.e1c.annotations;
}
